package com.taldarix.nightfront.app

import com.taldarix.nightfront.forecast.ForecastHistory
import java.time.LocalDate
import java.util.Collections

/**
 * Wording for status-log messages.
 */
internal object StatusMessages {

    /** Messages kept while [recording] is on. */
    private val recorded: MutableList<String> = Collections.synchronizedList(ArrayList())

    /**
     * Volatile so that record sees a switch made on another thread without taking a lock.
     */
    @Volatile
    private var recording = false

    /** Keeps [message] while recording is switched on. */
    fun record(message: String) {
        if (recording) {
            recorded.add(message)
        }
    }

    // ---- Forecast-history messages ------------------------------------

    /** The per-run forecast-history line for a written result (`null` = the run
     * records nothing). */
    fun forecastHistoryNote(
        result: ForecastHistory.WriteResult?,
        historyDir: String,
        forecastSource: String,
    ): String = when {
        result == null -> "Forecast history: nothing kept (the $forecastSource forecast is not recorded)."
        // A message takes precedence over outcome, so any write carrying one is reported as not
        // kept.
        result.message != null -> "Forecast history: NOT kept — ${result.message}"
        result.outcome == ForecastHistory.WriteOutcome.WRITTEN ->
            "Forecast history: this $forecastSource forecast was added beside $historyDir."
        result.outcome == ForecastHistory.WriteOutcome.DUPLICATE ->
            "Forecast history: this $forecastSource forecast is already recorded beside $historyDir, so nothing was added."
        else -> "Forecast history: switched off, nothing kept."
    }

    // ---- Shared store -------------------------------------------------

    /** Why [ledger] cannot be used, or null when it can: a version newer than this
     * build reads, or (unless it is [current] itself) a named config it was
     * accumulated against. */
    fun ledgerProblem(ledger: CollectedLedger, current: CollectedLedger): String? = when {
        // The version check comes first, so a newer ledger reports its version even when
        // configName is also set.
        ledger.version > 1 ->
            "it declares version ${ledger.version}, newer than this build reads (version 1)"
        // This is an identity check, so an equal copy of current with a configName is still
        // rejected.
        current !== ledger && ledger.configIdentity != null ->
            "it was accumulated against '${ledger.configIdentity}', not the config this run plans"
        else -> null
    }

    /** The line for a shared-store item that could not be kept, with the reason. */
    fun storeNotKept(what: String, reason: String): String =
        "Shared store: $what not kept — $reason (see nightfront-err.log)."

    /** The subtraction summary for one target that got trimmed. */
    fun subtractionSummary(target: String, entries: List<CollectedEntry>): String {
        fun describe(entry: Map.Entry<String?, List<CollectedEntry>>): String {
            val filter = entry.key
            val group = entry.value
            // A recorded integrationSeconds wins over count × exposureSeconds; for example, 3
            // frames of 300 s with no integrationSeconds add 900 s.
            val seconds = group.sumOf { it.integrationSeconds ?: (it.count * it.exposureSeconds) }
            return "$filter ${group.sumOf { it.count }} (${seconds} s)"
        }
        // Filters are listed in the order they first appear in entries, and a null filter prints
        // as "null".
        val per = entries.groupBy { it.filter }.entries.joinToString(", ", transform = ::describe)
        return "'$target': tonight's frames subtracted per filter from the collected-frames ledger: $per."
    }

    /** The frames-ledger coverage note, keyed on which night the ledger
     * marks complete (`ledgerNight`) versus the planned `night`
     * (`ignored` = why the ledger was ignored, else null). */
    fun collectedFramesNote(
        ledgerNight: String?,
        night: LocalDate,
        rows: Int,
        ignored: String?,
    ): String = when {
        ignored != null -> "Tonight's frames ($night): the collected-frames ledger was ignored " +
            "($ignored), so NINA's progress counts them (a replan scales by it)."
        // ledgerNight must match the ISO form of night, such as 2024-03-05; an ignored ledger is
        // reported even when the nights match.
        ledgerNight == night.toString() ->
            "Tonight's frames ($night): the collected-frames ledger is marked complete " +
                "for tonight ($rows row(s)), so they come off each target's demand per filter."
        ledgerNight == null ->
            "Tonight's frames ($night): no collected-frames ledger marks tonight complete " +
                "(nightInProgress absent), so NINA's progress counts them (a replan scales by it)."
        else ->
            "Tonight's frames ($night): the collected-frames ledger is marked complete for " +
                "$ledgerNight, not tonight, so NINA's progress counts them " +
                "(a replan scales by it)."
    }
}
