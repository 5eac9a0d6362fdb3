package com.taldarix.nightfront.ui

// AnalysisViewHints' state hint: nothing calls it, and AnalysisStateText stands in no file.

    /**
     * Both flags are passed through unchanged, in order, to AnalysisStateText.hint.
     */
    fun AnalysisViewHints.stateHint(first: Boolean, second: Boolean): String =
        AnalysisStateText.hint(first, second)
