package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.ResolvedMaster

/**
 * Reads the header of every master, counting the successes and keeping the last
 * result. A failure is recorded in [failures] as one line per file and the loop
 * goes on with the next master.
 */
internal class CountMasterReads(
    private val masters: List<ResolvedMaster>,
    private val reviewer: BlinkReviewer,
    private val failures: MutableList<String>,
) {
    var count = 0
        private set
    var lastResult: String? = null
        private set

    suspend fun start() {
        for (master in masters) {
            try {
                lastResult = reviewer.summarizeHeader(master.header.path)
                // count and lastResult change only after summarizeHeader returns, so a failed read
                // leaves the previous success in lastResult.
                count++
            } catch (e: Exception) {
                // Uses the exception class name when there is no message.
                failures += "${master.header.path.fileName}: ${e.message ?: e::class.simpleName}"
            }
        }
    }
}
