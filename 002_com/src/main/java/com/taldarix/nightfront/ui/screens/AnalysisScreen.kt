package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.ui.AnalysisView
import com.taldarix.nightfront.ui.ScreenState
import com.taldarix.nightfront.ui.components.NightSelectionControls
import com.taldarix.nightfront.ui.components.NinaLogsFolderControls
import com.taldarix.nightfront.ui.components.SegmentedTabRow
import java.time.format.DateTimeFormatter

/** Clock time format (hours and minutes). */
private val dateFormatter = DateTimeFormatter.ofPattern("HH:mm")

@Composable
fun AnalysisScreen(screen: ScreenState) {
    val m = screen.model
    Column(Modifier.fillMaxSize()) {
        NinaLogsFolderControls(m)
        Spacer(Modifier.height(4.dp))
        NightSelectionControls(m)
        Spacer(Modifier.height(8.dp))
        // Tabs come from AnalysisView.entries, so every entry appears as a tab and also needs a
        // page in the when below.
        SegmentedTabRow(
            AnalysisView.entries,
            screen.lastNight,
            { onTabSelected(screen, it) },
            { tabLabel(it) },
            tooltip = { tabTip(it) },
        )
        Spacer(Modifier.height(12.dp))
        // weight(1f) gives this column only the height left under the controls and tabs, so the
        // page scrolls while they stay in place.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The when has no else branch, so a new AnalysisView entry will not compile until it
            // gets a page here.
            when (screen.lastNight) {
                AnalysisView.LastNight -> lastNightPage(m) { refreshLastNight(screen) }
                AnalysisView.Overheads -> overheadsPage(screen)
                AnalysisView.Autofocus -> autofocusPage(screen)
                AnalysisView.Guiding -> guidingPage(m)
                AnalysisView.Altitude -> altitudePage(m)
                AnalysisView.Moon -> moonPage(m)
                AnalysisView.Forecast -> forecastPage(m)
                AnalysisView.Report -> reportPage(m)
            }
        }
    }
}
