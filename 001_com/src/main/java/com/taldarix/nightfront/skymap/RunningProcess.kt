package com.taldarix.nightfront.skymap

/** Handle to a started process. */
interface RunningProcess {
    /** Waits up to [timeoutMillis]; true if it exited, false on timeout. */
    fun waitFor(timeoutMillis: Long): Boolean
    /**
     * Read only after waitFor returned true; before exit it may throw.
     */
    val exitCode: Int
    /** Forcibly destroy the process and its entire process tree. */
    fun destroyTree()
}
