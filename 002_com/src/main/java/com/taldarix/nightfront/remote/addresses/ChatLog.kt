package com.taldarix.nightfront.remote.addresses

import com.taldarix.nightfront.processing.StageResult
import com.taldarix.nightfront.remote.LogSink

/**
 * Bounded buffer of engine output lines, report lines and stage results, holding
 * at most `capacity` entries. Entries also have a global sequence number
 * (eviction-adjusted), so callers can fetch "everything since N".
 */
class ChatLog(private val capacity: Int = MAX_RETAINED) : LogSink {

    sealed interface LogEntry
    data class Line(val channel: String, val text: String) : LogEntry
    data class Stage(val label: String, val stage: StageResult) : LogEntry

    /**
     * The entry at index i has global sequence evictedCount + i.
     */
    private val entries = ArrayDeque<LogEntry>()
    private var evictedCount = 0

    @Synchronized override fun onMessage(message: String) = append(Line("engine", message))
    @Synchronized override fun onWarning(message: String) = append(Line("report", message))

    @Synchronized override fun onStageComplete(stage: String, result: StageResult) = append(Stage(stage, result))

    @Synchronized fun snapshot(): List<LogEntry> = entries.toList()

    /**
     * Filtering runs on a copy, so it needs no lock of its own.
     */
    fun lines(): List<Line> = snapshot().filterIsInstance<Line>()

    /** Entries with global sequence from [seq] on. A given [seq] always names the
     *  same entry regardless of later eviction; a [seq] already evicted simply
     *  returns everything still retained. `evictedCount + entries.size` is the
     *  global index one past the newest retained entry. */
    @Synchronized fun entriesSince(seq: Int): List<LogEntry> {
        // Example with capacity 3 after 5 appends: evictedCount is 2 and seqs 2 to 4 are held. Seq
        // 3 returns 3 and 4, seq 0 or a negative seq returns all three, and seq 10 returns none.
        val start = (seq.coerceIn(0, evictedCount + entries.size) - evictedCount).coerceAtLeast(0)
        return entries.drop(start)
    }

    /**
     * This is only called from the synchronized members, which hold the lock.
     */
    private fun append(entry: LogEntry) {
        entries.addLast(entry)
        // The oldest entries go first. Each removal advances the base sequence.
        while (entries.size > capacity) {
            entries.removeFirst()
            evictedCount++
        }
    }

    companion object {
        // Default number of retained entries.
        const val MAX_RETAINED = 5_000
    }
}
