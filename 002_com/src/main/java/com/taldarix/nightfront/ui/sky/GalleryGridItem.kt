package com.taldarix.nightfront.ui.sky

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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.skymap.GalleryEntry
import com.taldarix.nightfront.skymap.PlateSolver
import com.taldarix.nightfront.ui.components.HoverTip

/** What the gallery grid's tiles draw from: the entries, the framing, the field layers and the solver. */
class GalleryGridItem(
    val entries: List<GalleryEntry>,
    val framing: SkyFraming,
    val vectors: SkyVectors,
    val images: SkyImages,
    val solver: PlateSolver,
)

/** Render one gallery tile: its field preview, a label, the entry's title and a detail line. */
@Composable
fun GalleryGridItem.renderItem(scope: LazyGridItemScope, index: Int) {
    /**
     * index must lie within entries, or this throws.
     */
    val entry = entries[index]
    /**
     * The tile takes the h() background only when this entry's id matches the framing's selected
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
                    .background(if (selected) MaterialTheme.colorScheme.h() else MaterialTheme.colorScheme.r())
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
            // The a() colour marks an entry that has a placement; j() marks one without.
            Text(
                text = GalleryText.choose(entry, solver.getQueue(entry.id)),
                style = MaterialTheme.typography.o(),
                color = if (entry.placement != null) MaterialTheme.colorScheme.a() else MaterialTheme.colorScheme.j(),
            )
            Text(
                entry.title,
                style = MaterialTheme.typography.k(),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Capped at two lines with an ellipsis.
            Text(
                GalleryText.detailLine(entry, solver.stateOf(entry.id), solver.resultOf(entry.id)),
                style = MaterialTheme.typography.l(),
                color = MaterialTheme.colorScheme.s(),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
    }
}
