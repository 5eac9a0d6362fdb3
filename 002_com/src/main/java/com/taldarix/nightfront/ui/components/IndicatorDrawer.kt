package com.taldarix.nightfront.ui.components

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.taldarix.nightfront.processing.InboxMover
import kotlin.math.roundToInt

/** Draws the whole [image] stretched over the canvas, with the opacity that fits [verdict]. */
internal class IndicatorDrawer(
    private val verdict: InboxMover.Verdict?,
    private val image: ImageBitmap,
    ) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        // opacityFor must accept null, because a frame without a verdict still draws its marker.
        val pass: Float = opacityFor(verdict)
        val srcOffset: IntOffset = IntOffset.Zero
        val srcSize: IntSize = IntSize(image.width, image.height)
        val dstOffset: IntOffset = IntOffset.Zero
        // The whole image maps onto the canvas size rounded to whole pixels, ignoring aspect
        // ratio. For example, a 64×32 image on a 100.4×100.6 canvas draws at 100×101.
        val dstSize: IntSize =
            IntSize(drawScope.size.width.roundToInt(), drawScope.size.height.roundToInt())
        drawScope.drawImage(
            image = this.image,
            srcOffset = srcOffset,
            srcSize = srcSize,
            dstOffset = dstOffset,
            dstSize = dstSize,
            alpha = pass
        )
    }
}

/** A rejected frame's marker is drawn faint; an accepted one, or one not yet judged, in full. */
private fun opacityFor(verdict: InboxMover.Verdict?): Float =
    if (verdict == InboxMover.Verdict.REJECTED) 0.35f else 1f
