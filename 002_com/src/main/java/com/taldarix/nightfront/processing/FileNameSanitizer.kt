package com.taldarix.nightfront.processing

import java.nio.file.Path
import java.text.Normalizer

/**
 * Turns candidate names into safe file and folder names by string rewriting only.
 */
object FileNameSanitizer {
    /**
     * These characters are rejected in Windows file names; they are rewritten on every OS.
     */
    private val ILLEGAL_CHARS = charArrayOf('\\', '/', ':', '*', '?', '"', '<', '>', '|')

    /**
     * Sanitizes [metadataName], or [directoryCandidate] when [metadataName] is null.
     *
     * @return The sanitized name, or null when nothing survives.
     */
    fun sanitizeWithFallback(
        directoryCandidate: String?,
        metadataName: String? = null,
    ): String? {
        // A non-null metadataName wins even when it sanitizes to null; directoryCandidate is not
        // tried then.
        val raw = metadataName ?: directoryCandidate
        return sanitize(raw)
    }

    /**
     * [root] with the sanitized [segment] appended when [maySanitize] is set and a name
     * survives sanitizing; [root] otherwise.
     */
    fun appendSanitizedChild(
        root: Path,
        maySanitize: Boolean,
        segment: String?,
    ): Path =
        if (maySanitize) {
            // A null or fully stripped segment leaves root unchanged rather than appending an
            // empty name.
            sanitizeWithFallback(segment)?.let { root.resolve(it) } ?: root
        } else {
            root
        }

    /**
     * One sanitizer for folder AND file names: trim, null/blank → null, NFC-normalize,
     * rewrite forbidden and control chars to `_`, strip leading and trailing dots/spaces.
     *
     * @param name The raw candidate name.
     * @return The sanitized name, or `null` when nothing survives.
     */
    fun sanitize(name: String?): String? {
        val trimmed = name?.trim()?.ifEmpty { null } ?: return null
        // NFC turns "e" plus a combining accent into the single "é", so both spellings sanitize
        // alike.
        val normalized = Normalizer.normalize(trimmed, Normalizer.Form.NFC)
        val rewritten =
            normalized.map { ch ->
                if (ch in ILLEGAL_CHARS || ch.isISOControl()) '_' else ch
            }.joinToString("")
        // Stripping runs after rewriting: " ..M31.. " becomes "M31", and "..." becomes empty and
        // so null.
        val stripped = rewritten.trimEnd('.', ' ').trimStart('.', ' ')
        return stripped.ifEmpty { null }
    }

    /**
     * True when the sanitized [name] and [candidate] are the same after [CaseFolder]
     * normalization; false when nothing of [name] survives sanitizing.
     *
     * @param candidate The name to compare against.
     * @param name The raw name, sanitized before comparing.
     * @return Whether both normalize to the same name.
     */
    fun sameFileName(
        candidate: String,
        name: String?,
    ): Boolean {
        // Only name is sanitized; candidate is compared as given after case folding.
        val sanitized = sanitize(name) ?: return false
        return CaseFolder.normalize(candidate) == CaseFolder.normalize(sanitized)
    }
}
