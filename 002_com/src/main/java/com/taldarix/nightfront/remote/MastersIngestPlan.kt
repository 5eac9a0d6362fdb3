package com.taldarix.nightfront.remote

import kotlinx.serialization.Serializable

/**
 * The peer-side half of one stack's ingestion: which of the runner's rig folders the job's masters
 * sit in, and the rig id when there is one.
 */
@Serializable
data class MastersIngestPlan(
    /** The runner's rig folder name, verbatim. */
    val rigFolderName: String,
    /** The runner's rig id, or null when there is none. */
    val rigId: String? = null,
) {
    /**
     * The request the ingestion call needs — the folder name (verbatim: the runner's spelling) and its
     * id when there is one.
     */
    fun toIngestRequest(): com.taldarix.nightfront.processing.RigRunFolders =
        com.taldarix.nightfront.processing.RigRunFolders(rigId = rigId, rigName = rigFolderName)
}
