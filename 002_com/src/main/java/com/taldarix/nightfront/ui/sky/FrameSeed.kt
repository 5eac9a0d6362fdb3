package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.skymap.FramePose
import com.taldarix.nightfront.skymap.ViewBand
import java.time.LocalDate

/**
 * The seed published to the sky map: the [pose] to frame for a tab plus the
 * seed's optional `viewOnlyReason`.
 */
internal data class FrameSeed(
    val tabId: String,
    val tabName: String,
    val pose: FramePose,
    val viewOnlyReason: String? = null,
    /** The view band of the seeded object. */
    val band: ViewBand = ViewBand.BROADBAND,
    /** The aim field (°), or null when none is given. */
    val aimFieldDeg: Double? = null,
    /** The framed subject, or null when the seed carries no object. */
    val subject: FrameSource? = null,
    /** The turn-locked reason, or null for a normal pose. */
    val turnLockedReason: String? = null,
    /** The display label, or null when none is given. */
    val label: String? = null,
    /** The observing night, or null when none is given. */
    val night: LocalDate? = null,
    /** The comet frame inputs, or null for a non-comet source. */
    val comet: CometFrame? = null,
) {
    /** The key the engine queues this seed's frame request under: its tab's window. */
    val frameKey: String get() = tabId
}
