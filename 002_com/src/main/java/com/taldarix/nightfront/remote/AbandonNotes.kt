package com.taldarix.nightfront.remote

/** The closing note of the question asked before a remote job is abandoned. */
object AbandonNotes {

    /**
     * Abandoning takes the job's mark off the folders it was sent from (see [PendingRemoteJob.resolveInputPaths]), so local work
     * on their files is allowed again; empty when the entry names no folder.
     */
    fun extraNote(entry: PendingRemoteJob): String {
        val folders = entry.resolveInputPaths()
        val first = folders.firstOrNull() ?: return ""
        val named = first.fileName?.toString() ?: first.toString()
        val more = if (folders.size > 1) " and ${folders.size - 1} more folder(s)" else ""
        return "Its remote-job mark comes off $named$more, so NightFront may work on those files here again."
    }
}
