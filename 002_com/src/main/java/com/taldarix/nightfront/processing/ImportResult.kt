package com.taldarix.nightfront.processing

/** Outcome for one file in [ImportStaging]. */
sealed interface ImportResult {
    val source: java.nio.file.Path
}
