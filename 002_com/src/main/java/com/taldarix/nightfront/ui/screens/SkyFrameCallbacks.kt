/*
 * Bundles three actions on a ListingBuilder; onFrameOnSky may be null, and onMove also takes three
 * Doubles.
 */
package com.taldarix.nightfront.ui.screens

import com.taldarix.nightfront.ui.ListingBuilder

class SkyFrameCallbacks(
    val onFrameOnSky: ((ListingBuilder) -> Unit)?,
    val onMove: (ListingBuilder, Double, Double, Double) -> Unit,
    val onAstroBin: (ListingBuilder) -> Unit,
)
