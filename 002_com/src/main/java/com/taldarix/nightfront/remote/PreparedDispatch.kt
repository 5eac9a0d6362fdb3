/*
 * Holds one dispatch to a peer: when it was sent, the local frame paths, the job fingerprint, an
 * optional cosmetic run record and the input count.
 */
package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.CosmeticRunRecord
import java.nio.file.Path
import java.time.Instant

data class PreparedDispatch(
    val dispatchedAt: Instant,
    val peer: String,
    val localFrames: List<Path>,
    val jobFingerprint: String,
    val cosmetic: CosmeticRunRecord?,
    val inputCount: Int,
)
