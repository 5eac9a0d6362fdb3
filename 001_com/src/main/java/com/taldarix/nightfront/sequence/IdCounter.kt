package com.taldarix.nightfront.sequence

/**
 * Monotonic decimal ids for sequencer entries. Each builder creates one counter, so ids are unique
 * within a single exported sequence and start at "1".
 */
class IdCounter {
    private var next = 1
    /**
     * Ids follow call order, so reordering builder calls renumbers the output.
     */
    fun nextId(): String = (next++).toString()
}
