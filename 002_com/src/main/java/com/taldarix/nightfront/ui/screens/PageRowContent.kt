package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.MoonProfileDraft
import com.taldarix.nightfront.ui.components.HoverTip

/**
 * Body composable for one row in the profile list column.
 *
 * Renders an inset (padding) `Row` with the moon-profile summary
 * on the left and the per-row controls on the right:
 *
 * - Left column (`[Arrangement.Top]`): profile name (or
 *   `"(unnamed)"` placeholder when blank) in
 *   [MaterialTheme.typography.titleMedium], beneath a one-line stats
 *   summary in `onSurfaceVariant` + `bodySmall` formatted as
 *   `"sep=<deg>° w=<days>d relax=<scale>"`.
 * - Right row (`[Arrangement.Start]`): the **Duplicate** and **Remove**
 *   controls, each wrapped in a [HoverTip].
 *
 * The selected row is backgrounded with
 * [MaterialTheme.colorScheme.primaryContainer], other rows with
 * [Color.Transparent]; clicking a row selects it.
 */
class PageRowContent(
    private val items: List<MoonProfileDraft>,
    private val owner: androidx.compose.e.f.n,
    private val selectedIndex: MutableState<Int>,
    private val scope: androidx.compose.d.g.u<MoonProfileDraft>,
    private val draft: MoonProfileDraft,
    private val analysis: AnalysisState,
    private val draftList: MutableState<List<AnalysisState.RangeCard>>,
    private val confirmState: MutableState<Int?>,
) : Function4<LazyItemScope, Int, Composer?, Int, Unit> {
    private val body: @Composable (LazyItemScope, Int) -> Unit = { item, index -> renderItem(item, index) }

    // A composable lambda compiles to a Function4 taking the composer and change flags.
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: LazyItemScope, p2: Int, p3: Composer?, p4: Int) {
        (body as Function4<LazyItemScope, Int, Composer?, Int, Unit>)(p1, p2, p3, p4)
    }

    @Composable
    fun renderItem(item: LazyItemScope, index: Int) {
        // index must lie within items, or this throws IndexOutOfBoundsException.
        val m = items[index]
        // Reading the state here recomposes the row when the selection moves; a value matching no
        // index leaves every row unhighlighted.
        val isSelected = index == selectedIndex.value
        val selectedBg = if (isSelected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent
        // Keyed on owner and index only, so a different selectedIndex state passed in later for
        // the same row keeps the one captured first.
        val onSelect = remember(owner, index) { CloseAndSelectAction(owner, index, selectedIndex) }
        // Background and clickable come before padding, so the highlight and the click target span
        // the whole row, padding included.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(selectedBg)
                .clickable(onClick = onSelect)
                .padding(horizontal = 8.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // ifBlank also catches whitespace-only names, not just empty ones.
                Text(m.name.ifBlank { "(unnamed)" }, style = MaterialTheme.typography.titleMedium)
                // toInt truncates toward zero: a separation of 12.9 shows as "sep=12°" and -0.5 as
                // "sep=0°"; relaxScale prints unrounded.
                Text(
                    text = "sep=${m.separationDeg.toInt()}° w=${m.widthDays.toInt()}d relax=${m.relaxScale}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                HoverTip("Duplicate", content = ProfileButtonContent(owner, scope, index, selectedIndex))
                HoverTip("Remove", content = ProfileMenuContent(owner, draft, analysis, scope, m, draftList, confirmState, selectedIndex))
            }
        }
        // Drawn outside the Row, so every row, the last included, gets a divider below it.
        HorizontalDivider()
    }
}
