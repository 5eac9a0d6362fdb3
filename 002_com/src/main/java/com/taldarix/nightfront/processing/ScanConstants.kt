package com.taldarix.nightfront.processing

object ScanConstants {

private val extensions = setOf("xisf", "fits", "fit", "fts")

private val folderNames = setOf("rejected")

/**
 * Matches "_c" plus a supported extension in any case, such as "m31_c.fit" or "M31_C.XISF".
 */
private val suffixRegex = Regex("_c\\.(xisf|fits?|fts)$", RegexOption.IGNORE_CASE)

/** Supported image extensions (lowercase, no leading dot). */
fun supportedExtensions(): Set<String> = extensions

/** Folder names skipped during a scan by default. */
fun rejectedFolderNames(): Set<String> = folderNames

/** Regex for file names that are skipped unless rejected files are kept. */
fun fileSuffixRegex(): Regex = suffixRegex
}
