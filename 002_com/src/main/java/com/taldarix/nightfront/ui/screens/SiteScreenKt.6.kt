package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.taldarix.nightfront.app.SiteConfig
import com.taldarix.nightfront.climate.NasaPowerClimateSource
import com.taldarix.nightfront.forecast.ForecastSourceBinding
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.DialogMessages

/** Menu entries of the add-site button: either the two top-level actions, or the
 *  list of saved sites with a way back. */
@Composable
private fun addSiteMenuItems(
    analysis: AnalysisState,
    dirty: MutableState<Boolean>,
    siteEditing: MutableState<Boolean>,
    sites: MutableState<List<SiteConfig>>,
    scope: ColumnScope,
) {
    // The dirty flag picks which menu is shown. "Saved sites" calls openSiteForm and "Back" calls
    // closeSiteForm with that same flag.
    if (!isDirty(dirty)) {
        DropdownMenuItem(
            text = { Text("Saved sites") },
            onClick = { openSiteForm(dirty) },
        )
        DropdownMenuItem(
            text = { Text("New site") },
            onClick = { clearSiteConfig(analysis, siteEditing) },
        )
    } else {
        DropdownMenuItem(
            text = { Text("Back") },
            onClick = { closeSiteForm(dirty) },
        )
        HorizontalDivider()
        if (readSites(sites).isEmpty()) {
            // Shown as a disabled entry when nothing is saved yet
            DropdownMenuItem(
                text = { Text("No saved sites") },
                onClick = {},
                enabled = false,
            )
        }
        // With no saved sites this adds nothing, so only the disabled entry above is shown.
        readSites(sites).forEach { config ->
            DropdownMenuItem(
                text = { siteNameText(config) },
                onClick = { saveSite(analysis, config, siteEditing) },
            )
        }
    }
}

/** Starts a climate fetch from a default NASA POWER source. */
private fun resetClimateSettings(analysis: AnalysisState) {
    // Each call builds a new NasaPowerClimateSource rather than reusing an earlier one.
    analysis.fetchClimate(NasaPowerClimateSource())
}

@Composable
private fun climateFetchButtonLabel(analysis: AnalysisState) {
    Text(
        if (analysis.isFetchingClimate()) {
            DialogMessages.fetchingYears(10)
        } else {
            "Fetch/Refresh from NASA POWER"
        },
    )
}

/** Climate fetch button; disabled while a fetch is running. */
@Composable
private fun siteClimateSection(analysis: AnalysisState) {
    // While a fetch is running the button is disabled, so a second fetch cannot be started from
    // here.
    OutlinedButton(
        onClick = {
            resetClimateSettings(analysis)
        },
        enabled = !analysis.isFetchingClimate(),
    ) { climateFetchButtonLabel(analysis) }
}

/** Parses a percentage and stores it as a fraction clamped to 0..1; text that is
 *  not a number is ignored. */
private fun setFractionFromText(analysis: AnalysisState, index: Int, text: String) {
    // Worked values: "25" stores 0.25, "150" is clamped to 1.0 and "-5" to 0.0, while "abc" leaves
    // the stored value unchanged.
    text.toDoubleOrNull()?.let { analysis.fractions()[index] = (it / 100.0).coerceIn(0.0, 1.0) }
}

/** Supporting text under the time zone field. */
@Composable
private fun timezoneSupportingText(unrecognized: Boolean) {
    Text(
        if (unrecognized)
            "Unrecognized zone; using a longitude estimate (no DST)"
        else
            "e.g. America/Denver; blank estimates from longitude (no DST)",
    )
}

/** Label of the button that opens the forecast source picker. */
@Composable
private fun forecastSourceItemLabel(text: String, scope: RowScope) {
    Text(text)
}

@Composable
private fun forecastSourcePickerAnchor(expanded: MutableState<Boolean>, text: String) {
    FilledTonalButton(
        onClick = { openForecastPicker(expanded) },
        modifier = Modifier.fillMaxWidth(),
    ) { forecastSourceItemLabel(text, this) }
}

@Composable
private fun forecastSourceLabelText(text: String) {
    Text(text)
}

/**
 * The source is set before the picker closes, so the choice is recorded whenever the menu is
 * dismissed.
 */
private fun selectForecastSource(analysis: AnalysisState, id: String, expanded: MutableState<Boolean>) {
    analysis.setForecastSource(id)
    closeForecastPicker(expanded)
}

@Composable
private fun forecastSourcePickerList(items: List<Pair<String, String>>, analysis: AnalysisState, expanded: MutableState<Boolean>, scope: ColumnScope) {
    // Each pair is (id, label): the label is shown and the id is passed to setForecastSource.
    items.forEach { (id, label) ->
        DropdownMenuItem(
            text = { forecastSourceLabelText(label) },
            onClick = { selectForecastSource(analysis, id, expanded) },
        )
    }
}

/** The one summary line of the site's forecast choice. */
@Composable
private fun forecastSourceSummary(source: ForecastSourceBinding) {
    // Branch order matters: a binding that is none never reaches the "stub" check or the coverage
    // text.
    val line = when {
        source.isNone() -> "No forecast: plans ignore cloud, seeing and transparency, " +
            "except near a connected device's reading."
        source.id() == "stub" -> "Using a simulated forecast: no live source is available."
        else -> {
            val hours = source.coverageHours()
            // A null coverage adds no suffix; 48 gives " Covers about 48h.".
            val coverage = hours?.let { " Covers about ${it}h." } ?: ""
            "Using ${source.displayName()}.$coverage"
        }
    }
    Text(
        text = line,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

private fun openForecastPicker(expanded: MutableState<Boolean>) {
    expanded.value = true
}

private fun closeForecastPicker(expanded: MutableState<Boolean>) {
    expanded.value = false
}
