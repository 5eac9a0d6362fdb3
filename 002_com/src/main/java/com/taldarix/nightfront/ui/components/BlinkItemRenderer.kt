package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.processing.InboxMover

/**
 * Item content for one frame of the strip: an optional group bar, then the clickable thumbnail
 * with its star, verdict, frame number and group badges.
 */
internal class BlinkItemRenderer(
    private val items: List<BlinkFrame>,
    private val state: BlinkModel,
    private val markers: List<ImageBitmap>,
    private val filterNames: List<Comparable<Nothing>>,
    private val groupIds: List<Comparable<Nothing>>,
    private val colors: ColorScheme,
    private val onSelect: (Int) -> Unit,
) {

    @Composable
    fun renderItem(access: LazyItemScope, index: Int) {
        // Throws for an index outside items before anything else is read or drawn.
        items[index]
        val verdict: InboxMover.Verdict? = state.verdicts[index]
        // markers may be shorter than items, and a missing marker leaves the thumbnail without a
        // Canvas.
        val marker = markers.getOrNull(index)
        val groupText = groupLabel(filterNames, groupIds, index)

        androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) {
            // The bar sits outside the thumbnail box, so a boundary item is 6 dp wider (4 dp
            // padding plus the 2 dp bar).
            if (isGroupBoundary(groupIds, index)) {
                Box(
                    modifier =
                        Modifier.padding(end = 4.dp)
                            .width(2.dp)
                            .height(thumbHeight)
                            .background(colors.A())
                )
            }

            // Only the cursor item gets a border, and the thumbnail keeps its fixed size either
            // way. The click action is remembered by onSelect and index, so recomposition reuses
            // it until either changes.
            Box(
                modifier =
                    Modifier
                        .size(thumbWidth, thumbHeight)
                        .clip(RoundedCornerShape(4.dp))
                        .background(Color.a())
                        .then(
                            if (index == state.cursor)
                                Modifier.border(2.dp, colors.a(), RoundedCornerShape(4.dp))
                            else Modifier)
                        .clickable(onClick = remember(onSelect, index) { ItemSelectAction(onSelect, index) })
            ) {
                if (marker != null) {
                    // The drawer is rebuilt only when the verdict or the marker changes.
                    Canvas(
                        modifier = Modifier.fillMaxSize(),
                        onDraw = remember(verdict, marker) { IndicatorDrawer(verdict, marker) }
                    )
                }

                // The star sits top-left and the verdict badge top-right, so both can show on one
                // frame.
                if (index == state.starredIndex) {
                    CornerBadge("\u2605", colors.a(), colors.b(), Modifier.align(Alignment.TopStart))
                }

                when (verdict) {
                    InboxMover.Verdict.Keep ->
                        CornerBadge(
                            "\u2713",
                            colors.n().copy(alpha = 0.85f),
                            colors.q(),
                            Modifier.align(Alignment.TopEnd)
                        )

                    InboxMover.Verdict.Cull ->
                        CornerBadge(
                            "\u2717",
                            colors.y().copy(alpha = 0.95f),
                            colors.z(),
                            Modifier.align(Alignment.TopEnd)
                        )

                    // With no verdict, the top-right corner stays empty.
                    null -> Unit
                }

                // The frame number is always shown bottom-left. The group badge appears
                // bottom-right only when groupLabel gives text.
                CornerBadge(
                    frameNumberText(index),
                    colors.n().copy(alpha = 0.85f),
                    colors.f(),
                    Modifier.align(Alignment.BottomStart),
                    androidx.compose.e.w.a.t.a.c()
                )

                if (groupText != null) {
                    CornerBadge(
                        groupText,
                        colors.n().copy(alpha = 0.85f),
                        colors.f(),
                        Modifier.align(Alignment.BottomEnd),
                        androidx.compose.e.w.a.t.a.c()
                    )
                }
            }
        }
    }
}
