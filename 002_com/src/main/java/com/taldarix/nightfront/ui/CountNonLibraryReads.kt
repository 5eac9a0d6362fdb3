/*
 * Reads the header of every master outside the library, counting successes and keeping the last
 * summary in lastResult. Each failure adds one line to the caller's failures list, and the loop
 * goes on with the next master.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.FileLocation
import com.taldarix.nightfront.processing.ResolvedMaster

internal class CountNonLibraryReads(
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
            // Library masters are skipped, so they are neither counted nor reported as failures.
            if (master.location != FileLocation.LIBRARY) {
                try {
                    lastResult = reviewer.summarizeHeader(master.header.path)
                    count++
                } catch (e: Exception) {
                    failures += "${master.header.path.fileName}: ${e.message ?: e::class.simpleName}"
                }
            }
        }
    }
}
