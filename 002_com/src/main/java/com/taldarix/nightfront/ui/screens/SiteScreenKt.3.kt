package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.components.HeroHeading
import com.taldarix.nightfront.ui.components.Numerals
import com.taldarix.nightfront.ui.components.tooltipText
import com.taldarix.nightfront.ui.Site
import kotlin.math.roundToInt

/**
 * Index 0 is January; the loop below uses these indices directly, so the order must stay calendar
 * order.
 */
private val monthNames = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

@Composable
private fun SitePill(label: String, color: Color) {
    // 50 is a percent of the pill's size, giving fully rounded ends.
    Surface(shape = RoundedCornerShape(50), color = color) {
        Text(label, Modifier.padding(horizontal = 10.dp, vertical = 3.dp))
    }
}

@Composable
private fun AddSiteButton(state: AnalysisState, label: String) {
    var open by remember { mutableStateOf(false) }
    var close by remember { mutableStateOf(false) }
    var done by remember { mutableStateOf<List<Site>>(emptyList()) }
    Box {
        tooltipText("Add a site this rig is taken to; it copies this site's Min Altitude, with no custom horizon") {
            // Each open clears the list and the close flag left from the previous open.
            TextButton(onClick = {
                done = emptyList()
                close = false
                open = true
            }) { Text(label) }
        }
        // Dismissing only hides the menu. Picking an item also adds that site to the state.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            done.forEach { site ->
                DropdownMenuItem(text = { Text(site.name) }, onClick = {
                    state.addSite(site)
                    close = true
                    open = false
                })
            }
        }
    }
}

@Composable
private fun SiteClimateSection(state: AnalysisState) {
    HeroHeading("Site Climate")
    Text(
        "Monthly clear-sky %, for seasonal planning and Discovery",
        color = MaterialTheme.colorScheme.secondary,
        style = MaterialTheme.typography.bodySmall,
    )
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        tooltipText("Fill the months below, unless you typed a value") {
            TextButton(onClick = { state.fetchClimate() }) { Text("Fetch") }
        }
        Text(
            sourceLabel(state),
            color = MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // Shown only while a fetch error is set.
    state.climateError?.let {
        Text(
            "Climate fetch failed: $it",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // Three months per row.
    for (start in 0 until 12 step 3) {
        // Rows start at months 0, 3, 6 and 9, and each of the three fields takes an equal third of
        // the width.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (month in start until start + 3) {
                // A typed value wins over the fetched climate; 0.5 when neither is known.
                val fraction = state.climateOverrides.getOrNull(month)
                    ?: state.climateDefaults.getOrElse(month) { 0.5 }
                // Rounds to a whole percent for display. A fraction of 0.654 shows as 65, and the
                // default of 0.5 shows as 50.
                val pct = (fraction * 100).roundToInt()
                val label = "${monthNames[month]} clear %"
                // Typed text is read as a percent and stored as a fraction, so "65" becomes 0.65.
                // Text that is not a number sets no override and leaves the shown value unchanged.
                Numerals(
                    label,
                    pct.toString(),
                    Modifier.weight(1f),
                    tip = "Share of clear nights; not used by tonight's plan",
                ) { text ->
                    text.toDoubleOrNull()?.let { state.setClimateOverride(month, it / 100.0) }
                }
            }
        }
    }
}
