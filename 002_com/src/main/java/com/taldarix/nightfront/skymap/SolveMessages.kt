package com.taldarix.nightfront.skymap

/**
 * How a solve outcome reads as plain words.
 */
object SolveMessages {

    /**
     * The one-line note for a source that was not tried because something is missing.
     */
    fun describeSkip(skip: SolveOutcome.SolveNotAvailable): String = when (skip.reason) {
        // The when has no else branch, so every new reason needs its own note here before this
        // compiles.
        MissingReason.NO_EXECUTABLE ->
            "ASTAP was not tried: astap_cli was not found; ASTAP's GUI program is never run " +
                "(App settings › Paths)."
        MissingReason.NO_DATABASE -> "ASTAP was not tried: it has no star database installed."
    }

    /**
     * The one-line note for a solve that failed, keyed on its [CatalogResult]. For an unknown exit
     * the exit code is read from [SolveOutcome.SolveFailed.detail] when it is there.
     */
    fun describeSolveFailure(failure: SolveOutcome.SolveFailed): String = when (failure.reason) {
        // This text is also compared by isNoSolution, so rewording it here changes what that check
        // accepts.
        CatalogResult.NO_SOLUTION, CatalogResult.TOO_FEW_STARS -> "ASTAP found no solution."
        CatalogResult.TIMED_OUT -> "ASTAP timed out."
        CatalogResult.DATABASE_READ_ERROR -> "ASTAP's star database could not be read."
        CatalogResult.IMAGE_READ_ERROR -> "ASTAP could not read the image."
        CatalogResult.STAGING_FAILED -> "The copy for ASTAP could not be made."
        CatalogResult.UNKNOWN_EXIT -> {
            // Takes the first "exited N" in the detail, sign included; "astap_cli exited -3" gives
            // "ASTAP failed (exit -3).", and no match gives the plain note.
            val code = Regex("""exited (-?\d+)""").find(failure.detail)?.groupValues?.get(1)
            if (code != null) "ASTAP failed (exit $code)." else "ASTAP failed."
        }
        CatalogResult.BAD_INPUT -> "ASTAP cannot use this image."
        CatalogResult.BAD_HINTS -> "ASTAP was not tried: the scale or position is unusable."
        CatalogResult.NO_OUTPUT -> "ASTAP ran but left no usable solution."
        CatalogResult.CANCELLED -> "ASTAP was cancelled."
    }

    /**
     * Whether [note] is absent or is the plain "no solution" note.
     */
    fun isNoSolution(note: String?): Boolean =
        note == null || note == "ASTAP found no solution."
}
