package com.taldarix.nightfront.ui

import com.taldarix.nightfront.ninalog.MoonSectionTables
import com.taldarix.nightfront.ninalog.MoonVerdictHours

/** The build state of the moon-table run for a given [MoonTableKey]. */
sealed interface MoonTableState {
    /** The run is in flight. */
    data object Building : MoonTableState

    /**
     * The run landed. [tables] is the built [MoonSectionTables], or null when the
     * build produced none. [verdicts] carries the per-site-key hours; absent sites
     * had no verdict. [verdictFailures] carries the per-site keys whose verdict
     * computation threw, each with the sanitized message of that failure, so the UI
     * can render a per-site error. The raw error stays in the logs.
     */
    data class Ready(
        val tables: MoonSectionTables?,
        val verdicts: Map<String, MoonVerdictHours> = emptyMap(),
        val verdictFailures: Map<String, String> = emptyMap(),
    ) : MoonTableState

    /**
     * The table build threw; [message] is the sanitized error. The build already
     * logged at Error (stack intact) before landing here.
     */
    data class Failed(val message: String) : MoonTableState
}
