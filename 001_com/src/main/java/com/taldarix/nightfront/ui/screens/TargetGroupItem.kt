/*
 * Renders one row of a lazy target list for a given group index. An instance is built with the row
 * data and callbacks, then invoked once per item. It takes the group's first entry as the row's
 * identity and looks up that entry's flat entry from the status map. It then draws either a mosaic
 * card for the whole group or a single target card. When expandable, the row also gets a drag
 * handle and drag-to-reorder modifiers, and the shared AnalysisState's dragging index and offsets
 * move the row during a drag.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.taldarix.nightfront.mosaic.ConfigTargets
import com.taldarix.nightfront.ui.screens.FilterEntry
import com.taldarix.nightfront.ui.components.AnalysisState
import com.taldarix.nightfront.ui.components.ScanReport
import com.taldarix.nightfront.ui.components.dragToReorder
import java.time.LocalDate

class TargetGroupItem(
    private val groups: List<List<FilterEntry>>,
    private val pairOf: (FilterEntry) -> Pair<(() -> Unit)?, (() -> Unit)?>,
    private val config: ConfigTargets,
    private val expandable: Boolean,
    private val onSelect: (String) -> Unit,
    private val analysis: AnalysisState,
    private val groupKeys: List<String>,
    private val highlightKey: Long,
    private val statusMap: State<Map<String, String>>,
    private val activeName: MutableState<String?>,
    private val hidden: List<String>,
    private val pending: List<String>,
    private val moonFraction: Double,
    private val date: LocalDate,
    private val scan: ScanReport?,
    private val plan: TargetPlan?
) {

    /**
     * Called once per lazy-list item with that item's index, which must be a valid index into
     * groups.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val group = groups[index]
        // Each group must be non-empty, since first() throws on an empty list. The first entry
        // alone supplies the key, the callbacks and the card type.
        val entry = group.first()
        val (onPrimary, onSecondary) = pairOf(entry)
        // A mosaic member keys by its mosaicId and otherwise by id. For example, an entry with
        // mosaicId "M1" and id "t7" uses "M1" for the status lookup, the highlight and the
        // selection.
        val key = entry.mosaicId ?: entry.id
        val flat = config.flatStore.entryFor(key, statusMap.value[key])
        // Only expandable lists show a handle; otherwise the cards get null.
        val dragHandle: (@Composable () -> Unit)? = if (!expandable) null else {
            { ReorderHandle(analysis, index, groupKeys, config, entry) }
        }
        // Outline the currently active target
        val highlight = if (activeName.value == key) {
            Modifier.border(2.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(12.dp))
        } else {
            Modifier
        }
        val onClick = { onSelect(key) }
        // Non-expandable rows get a plain Modifier, so no lift, offset or drag gestures apply.
        val dragModifier = if (!expandable) {
            Modifier
        } else {
            // Lift the dragged row above its neighbours
            Modifier
                .zIndex(if (analysis.draggingIndex == index) 1f else 0f)
                .graphicsLayer { translationY = analysis.offsetOf(index) }
                .dragToReorder(analysis, index, groupKeys.size, highlightKey)
        }
        Box(modifier = highlight.then(dragModifier)) {
            // Mosaic groups hand the whole group to one card. Other groups render only the first
            // entry, with edit, remove, rename and filter callbacks bound to it.
            if (entry.isMosaic) {
                MosaicGroupCard(
                    group,
                    config,
                    hidden,
                    pending,
                    config.location,
                    config.twilightType,
                    config.minAltitude,
                    moonFraction,
                    date,
                    scan,
                    config.horizonProfile,
                    dragHandle,
                    onPrimary,
                    onSecondary,
                    plan,
                    config.layoutMode,
                    flat,
                    onClick
                )
            } else {
                TargetCard(
                    entry,
                    config.targetSelection,
                    hidden,
                    pending,
                    config::updateTarget,
                    config.location,
                    config.twilightType,
                    config.minAltitude,
                    moonFraction,
                    date,
                    scan,
                    config.horizonProfile,
                    { config.editTarget(entry) },
                    { config.removeTarget(entry) },
                    dragHandle,
                    { config.renameTarget(entry, it) },
                    { config.setTargetFilter(entry, it) },
                    onPrimary,
                    onSecondary,
                    plan,
                    config.layoutMode,
                    flat,
                    onClick
                )
            }
        }
    }
}
