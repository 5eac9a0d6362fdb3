/*
 * Runs the note-line collection on the IO dispatcher, suspending the caller until the finished
 * list comes back.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.TransitAudit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CollectNoteLinesOnIo(
    private val audits: List<TransitAudit.AuditReport>,
) {
    suspend fun start(): List<String> =
        withContext(Dispatchers.IO) {
            CollectNoteLines(audits).start()
        }
}
