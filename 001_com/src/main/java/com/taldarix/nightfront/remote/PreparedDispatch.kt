package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.CosmeticRunRecord
import java.nio.file.Path
import java.time.Instant

/**
 * A render request handed to the transport: the frames as local file paths
 * plus what the driver keeps about the dispatch.
 */
data class PreparedDispatch(
    /** When the job was dispatched. */
    val dispatchedAt: Instant,
    /** The peer display name. */
    val peer: String,
    /** The frames in input order. */
    val localFrames: List<Path>,
    /** Fingerprint identifying the job. */
    val jobFingerprint: String,
    /** The cosmetic run record, if any. */
    val cosmetic: CosmeticRunRecord?,
    /** Number of input frames. */
    val inputCount: Int,
)
