/*
 * Pairs a ManualBlock with its horizontal position, width and row y coordinate.
 */
package com.taldarix.nightfront.ui.components

import com.taldarix.nightfront.model.plan.ManualBlock

internal data class DrawnBlock(
    val block: ManualBlock,
    val x: Float,
    val width: Float,
    val rowY: Float
)
