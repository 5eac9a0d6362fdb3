/*
 * Renders one frame of a horizontal thumbnail strip as Compose content. renderItem reads the
 * frame's verdict, marker image and cursor and reference positions from the shared BlinkModel,
 * then stacks badges over a black rounded thumbnail. Group bars and labels come from comparing
 * neighbouring entries of groupIds, so these lists must share the strip's indexing. Clicks report
 * only the index back through onSelect; the caller owns any change to selection.
 */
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.material3.Text
import androidx.compose.material3.MaterialTheme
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
        // Indexing items makes an index past the list throw before anything is composed.
        items[index]
        val verdict: InboxMover.Verdict? = state.verdicts[index]
        // A frame without a marker image gets no canvas and shows only the black background and
        // badges.
        val marker = markers.getOrNull(index)
        // Worked case: groupIds [a, a, b] with filterNames [R, R, G] gives "R" at index 0, null at
        // 1 and "G" at 2.
        val groupText = groupLabel(filterNames, groupIds, index)

        androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) {
            // A 2 dp bar the thumbnail's height is drawn before the first frame of every group
            // after the first, such as index 2 above.
            if (isGroupBoundary(groupIds, index)) {
                Box(
                    modifier =
                        Modifier.padding(end = 4.dp)
                            .width(2.dp)
                            .height(thumbHeight)
                            .background(colors.outline)
                )
            }

            // Only the frame at state.cursor gets the primary-coloured border. The click action is
            // remembered per onSelect and index, so recomposition reuses the same object.
            Box(
                modifier =
                    Modifier
                        .size(thumbWidth, thumbHeight)
                        .clip(RoundedCornerShape(4.dp))
                        .background(Color.Black)
                        .then(
                            if (index == state.cursor)
                                Modifier.border(2.dp, colors.primary, RoundedCornerShape(4.dp))
                            else Modifier)
                        .clickable(onClick = remember(onSelect, index) { ItemSelectAction(onSelect, index) })
            ) {
                if (marker != null) {
                    // The draw lambda is rebuilt only when the verdict or marker changes. A
                    // REJECTED frame's marker is drawn at 0.35 alpha and any other frame's at full
                    // opacity.
                    Canvas(
                        modifier = Modifier.fillMaxSize(),
                        onDraw = remember(verdict, marker) { IndicatorDrawer(verdict, marker) }
                    )
                }

                // The star marks the frame at state.referenceIndex. It takes the top-left corner,
                // leaving the top-right free for the verdict mark.
                if (index == state.referenceIndex) {
                    CornerBadge("\u2605", colors.primary, colors.onPrimary, Modifier.align(Alignment.TopStart))
                }

                when (verdict) {
                    InboxMover.Verdict.ACCEPTED ->
                        CornerBadge(
                            "\u2713",
                            colors.background.copy(alpha = 0.85f),
                            colors.onSurface,
                            Modifier.align(Alignment.TopEnd)
                        )

                    InboxMover.Verdict.REJECTED ->
                        CornerBadge(
                            "\u2717",
                            colors.errorContainer.copy(alpha = 0.95f),
                            colors.onErrorContainer,
                            Modifier.align(Alignment.TopEnd)
                        )

                    // A frame with no verdict yet shows no mark in the top-right corner.
                    null -> Unit
                }

                // The frame number is always shown and counts from 1, so index 0 reads "1".
                CornerBadge(
                    frameNumberText(index),
                    colors.background.copy(alpha = 0.85f),
                    colors.secondary,
                    Modifier.align(Alignment.BottomStart),
                    FontFamily.Monospace
                )

                // Non-null only on a group's first frame with a non-blank filter name, so later
                // frames in a group leave the bottom-right corner empty.
                if (groupText != null) {
                    CornerBadge(
                        groupText,
                        colors.background.copy(alpha = 0.85f),
                        colors.secondary,
                        Modifier.align(Alignment.BottomEnd),
                        FontFamily.Monospace
                    )
                }
            }
        }
    }
}

/**
 * Fixed thumbnail size; the group bar reuses thumbHeight so it lines up with the thumbnails.
 */
private val thumbWidth = 96.dp
private val thumbHeight = 64.dp

/** The frame's number as the strip shows it, counted from 1. */
private fun frameNumberText(index: Int): String = "${index + 1}"

/** True where the group changes: the first frame of every group but the first. */
private fun isGroupBoundary(groupIds: List<Comparable<Nothing>>, index: Int): Boolean =
    index > 0 && groupIds.getOrNull(index) != groupIds.getOrNull(index - 1)

/** The group's filter name on the first frame of each group; null on the others and for a blank name. */
private fun groupLabel(filterNames: List<Comparable<Nothing>>, groupIds: List<Comparable<Nothing>>, index: Int): String? =
    if (index == 0 || isGroupBoundary(groupIds, index)) filterNames.getOrNull(index)?.toString()?.ifBlank { null } else null

/** A small label on a thumbnail corner. */
@Composable
private fun CornerBadge(text: String, background: Color, foreground: Color, modifier: Modifier, fontFamily: FontFamily? = null) {
    // The outer 2 dp padding sits outside the background and keeps the badge off the thumbnail
    // edge. The inner 3 dp horizontal padding sits inside it and gives the text room.
    Text(text, modifier.padding(2.dp).background(background, RoundedCornerShape(3.dp)).padding(horizontal = 3.dp),
        color = foreground, fontFamily = fontFamily, style = MaterialTheme.typography.labelSmall)
}
