package com.taldarix.nightfront.ui.sky

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.skymap.GalleryEntry
import com.taldarix.nightfront.skymap.PlateSolver
import com.taldarix.nightfront.ui.components.HoverTip
import org.jetbrains.skia.Rect

/** What the gallery grid's tiles draw from: the entries, the framing, the field layers and the solver. */
internal class GalleryGridItem(
    val entries: List<GalleryEntry>,
    val framing: FramingState,
    val vectors: SkyVectorLoader,
    val images: SkyImageCache,
    val solver: PlateSolver,
)

/** Render one gallery tile: its field preview, a label, the entry's title and a detail line. */
@Composable
internal fun GalleryGridItem.renderItem(scope: LazyGridItemScope, index: Int) {
    /**
     * index must lie within entries, or this throws.
     */
    val entry = entries[index]
    /**
     * The tile takes the secondaryContainer background only when this entry's id matches the framing's selected
     * name.
     */
    val selected = entry.id == framing.selectedName
    HoverTip(
        text = "Click for its card; double-click to show it on the map.",
    ) {
        // Click lambdas are remembered per framing and entry, so recomposition reuses them until
        // either changes.
        Column(
            modifier =
                Modifier
                    .background(if (selected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceVariant)
                    .combinedClickable(
                        onDoubleClick = remember(framing, entry) { { framing.centerOnEntry(entry) } },
                        onClick = remember(framing, entry) { { framing.selectLabel(entry.id) } },
                    )
                    .padding(6.dp),
        ) {
            // Width fills the tile and height follows the 1.5 ratio, e.g. 150dp wide gives 100dp
            // tall.
            drawField(vectors, images, entry.id, Modifier.fillMaxWidth().aspectRatio(1.5f))
            Spacer(Modifier.height(4.dp))
            // The primary colour marks an entry that has a placement; tertiary marks one without.
            Text(
                text = GalleryText.placementStatus(entry, solver.getQueue(entry.id)),
                style = MaterialTheme.typography.labelSmall,
                color = if (entry.placement != null) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.tertiary,
            )
            Text(
                entry.title,
                style = MaterialTheme.typography.bodyMedium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Capped at two lines with an ellipsis.
            Text(
                GalleryText.detailLine(entry, solver.getStatusMessage(entry.id), solver.getFailure(entry.id)),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
    }
}

/** The thumbnail of [entryId] from [images], fitted into the box; redrawn as [vectors]' textures land, dark until it has loaded. */
@Composable
internal fun drawField(vectors: SkyVectorLoader, images: SkyImageCache, entryId: String, modifier: Modifier) {
    Canvas(modifier.background(Color(0xFF05070D))) {
        vectors.getRedrawCount()
        val texture = images.thumbnail(entryId) ?: return@Canvas
        val scale = minOf(size.width / texture.width, size.height / texture.height)
        val (w, h) = texture.width * scale to texture.height * scale
        val left = (size.width - w) / 2
        val top = (size.height - h) / 2
        drawIntoCanvas { it.nativeCanvas.drawImageRect(texture.getImage(), Rect.makeXYWH(left, top, w, h)) }
    }
}
