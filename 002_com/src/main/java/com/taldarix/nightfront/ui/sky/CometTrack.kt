/*
 * One celestial body at an epoch in seconds, with a label and shown and truncated flags.
 */
package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.skymap.CelestialBody

internal class CometTrack(
    val body: CelestialBody,
    val epochSec: Long,
    val label: String,
    val shown: Boolean,
    val truncated: Boolean,
)
