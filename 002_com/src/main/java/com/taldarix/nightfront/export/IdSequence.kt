package com.taldarix.nightfront.export

/** Hands out ids as increasing decimal strings, starting at 1. */
class IdSequence {

    private var next = 1

    /**
     * Returns the value before incrementing: "1", then "2", and so on.
     */
    fun nextId(): String = "${next++}"
}
