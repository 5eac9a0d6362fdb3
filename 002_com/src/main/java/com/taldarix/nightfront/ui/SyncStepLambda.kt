/*
 * Runs one sync step for a name: it returns early when the session reports that claims block it,
 * then starts the sync and archives the entry's build on the IO dispatcher, and finally logs and
 * shows the restore message and refreshes the session.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.ArchiveDialogs
import com.taldarix.nightfront.processing.MasterArchiver
import com.taldarix.nightfront.remote.RemoteJobClaims
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class SyncStepLambda(
  private val session: Session,
  private val name: String,
  private val claims: List<RemoteJobClaims.Claim>,
  private val entry: ArchiveDialogs.ArchivedEntry,
  private val rigs: List<RigView>,
) : suspend () -> Unit {
  override suspend operator fun invoke() {
    if (session.isBlockedBy(name, claims)) return
    val failure = withContext(Dispatchers.IO) { SyncStartLambda(rigs, name).start() }
    // A non-null result is a failure message; it is logged, and archiving is skipped.
    if (failure != null) {
      session.logLine(failure)
    } else {
      val archive = withContext(Dispatchers.IO) { MasterArchiver.archiveBuild(entry.library, entry.build) }
      val message = ArchiveDialogs.restoreMessage(entry.build, archive)
      session.logLine(message)
      session.showSummary(message)
      session.refresh()
    }
  }
}
