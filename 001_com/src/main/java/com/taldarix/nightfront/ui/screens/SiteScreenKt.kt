package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import com.taldarix.nightfront.app.LocationConfig
import com.taldarix.nightfront.app.SiteClimateProfileConfig
import com.taldarix.nightfront.climate.NasaPowerClimateSource
import com.taldarix.nightfront.forecast.ForecastSourceBinding
import com.taldarix.nightfront.mosaic.ConfigTargets
import com.taldarix.nightfront.ui.components.DegreeField
import com.taldarix.nightfront.ui.components.InfoTip
import com.taldarix.nightfront.ui.components.NumberField
import com.taldarix.nightfront.ui.components.SectionHeader
import com.taldarix.nightfront.ui.components.SiteLoadDropdown
import com.taldarix.nightfront.ui.components.SiteSaveControls
import com.taldarix.nightfront.ui.components.SitesLibraryCard

import java.time.Instant
import java.time.ZoneId
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

import kotlin.math.roundToInt

/**
 * Index 0 is January. The month grid reads indices 0–11, so this list must keep 12 entries.
 */
private val monthAbbreviations: List<String> =
    listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

/**
 * The Site screen: location, forecast source and Astrospheric API key next to the site climate
 * card, followed by the forecast and the sites library.
 */
@Composable
fun SiteScreen(
    state: ConfigTargets,
    forecastBinding: ForecastSourceBinding
) {
    val site = state.session.location
    // The key starts masked. Only the trailing Show/Hide button changes it, and only for this
    // screen instance.
    var keyVisible by remember { mutableStateOf(false) }
    // This holds whichever coordinate field reported last. A null from either field clears it,
    // even if the other field still holds bad input.
    var coordinateError by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // The 0.45 and 0.55 weights split the row width between the settings column and the
            // climate column.
            Column(
                modifier = Modifier.weight(0.45f),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                SectionHeader("Site Location")
                SiteLoadDropdown(state, Modifier.fillMaxWidth())
                OutlinedTextField(
                    value = site.siteName,
                    onValueChange = { name -> state.editLocation { it.copy(siteName = name) } },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Site name") },
                    singleLine = true
                )
                // Both coordinate fields report their parse error into the same slot.
                DegreeField(
                    value = site.latitude,
                    onValueParsed = { degrees -> state.editLocation { it.copy(latitude = degrees) } },
                    label = "Latitude",
                    maxDegrees = 90,
                    positiveDirection = "N",
                    negativeDirection = "S",
                    onErrorChange = { coordinateError = it }
                )
                DegreeField(
                    value = site.longitude,
                    onValueParsed = { degrees -> state.editLocation { it.copy(longitude = degrees) } },
                    label = "Longitude",
                    maxDegrees = 180,
                    positiveDirection = "E",
                    negativeDirection = "W",
                    onErrorChange = { coordinateError = it }
                )
                // This echoes the parsed values to five decimals, e.g. 39.73920°, -104.99030°.
                Text(
                    text = "%.5f°, %.5f°".format(site.latitude, site.longitude),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.secondary
                )
                // The delegated state is copied to a local so the null check can smart-cast it.
                val coordError = coordinateError
                if (coordError != null) {
                    Text(
                        coordError,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error
                    )
                }
                NumberField(
                    label = "Elevation (m)",
                    value = site.elevationMeters.toString(),
                    onCommit = { text ->
                        state.editLocation { it.copy(elevationMeters = text.toDoubleOrNull() ?: it.elevationMeters) }
                    }
                )
                TimezoneField(
                    value = site.timezoneId.orEmpty(),
                    onValueChange = { zone -> state.editLocation { it.copy(timezoneId = zone.ifBlank { null }) } }
                )

                SectionHeader("Forecast Source")
                ForecastSourcePicker(state, forecastBinding)

                SectionHeader("Astrospheric API Key")
                OutlinedTextField(
                    value = state.session.astrosphericApiKey.orEmpty(),
                    onValueChange = { key -> state.edit { it.copy(astrosphericApiKey = key.ifBlank { null }) } },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Astrospheric API key") },
                    trailingIcon = {
                        InfoTip("Show or hide the key") {
                            TextButton(onClick = { keyVisible = !keyVisible }) {
                                Text(text = if (keyVisible) "Hide" else "Show")
                            }
                        }
                    },
                    visualTransformation =
                        if (keyVisible) VisualTransformation.None else PasswordVisualTransformation(),
                    singleLine = true
                )
            }
            VerticalDivider()
            Column(modifier = Modifier.weight(0.55f)) {
                SiteClimateSection(state)
            }
        }

        HorizontalDivider(Modifier.padding(vertical = 4.dp))
        SectionHeader("Forecast")
        ForecastSection(state, forecastBinding)

        HorizontalDivider(Modifier.padding(vertical = 4.dp))
        SectionHeader("Sites Library")
        SitesLibraryCard(state)
        SiteSaveControls(state)
    }
}

/** Site climate: the monthly clear-sky % series, its status, and a refresh action. */
@Composable
private fun SiteClimateSection(state: ConfigTargets) {
    val climate = state.session.location.climateProfile
    val scope = rememberCoroutineScope()
    // Set while a fetch runs; the last fetch's error, if it failed.
    var fetching by remember { mutableStateOf(false) }
    var fetchError by remember { mutableStateOf<String?>(null) }
    SectionHeader("Site Climate")
    Text(
        text = "Long-run monthly clear-sky % used by seasonal planning and " +
            "Discover Targets (no per-night forecast that far out).",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.secondary
    )
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        InfoTip("Fill the months below, unless you typed a value") {
            // The same flag disables the button and switches its label to the in-progress text, so
            // a second fetch cannot start while one is running.
            Button(
                onClick = {
                    scope.launch {
                        fetching = true
                        fetchError = null
                        try {
                            val fetched = NasaPowerClimateSource().fetchProfile(state.location)
                            // Typed months stay; the fetch fills the months under them.
                            state.editLocation {
                                it.copy(
                                    climateProfile = SiteClimateProfileConfig(
                                        fetched.monthlyClearFraction,
                                        fetched.source,
                                        fetched.fetchedAtEpochSec,
                                        it.climateProfile?.userOverrides ?: List(12) { null },
                                    )
                                )
                            }
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            fetchError = e.message ?: e::class.simpleName
                        } finally {
                            fetching = false
                        }
                    }
                },
                enabled = !fetching
            ) {
                Text(text = climateFetchLabel(fetching))
            }
        }
        Text(
            text = formatSource(climate),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.secondary
        )
    }
    // A non-null value here means the last fetch failed. Its text is shown verbatim after the
    // prefix.
    val failedMessage = fetchError
    if (failedMessage != null) {
        Text(
            text = "Climate fetch failed: $failedMessage",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error
        )
    }
    // 12 months as % inputs, three per row. Shown as whole percent, stored as a 0-1 ratio;
    // a month with neither a typed nor a fetched value reads as 50%.
    for (row in 0 until 12 step 3) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            for (i in row until row + 3) {
                // A typed month wins over a fetched one, and 0.5 is used only when neither list
                // has index i. A typed 0.3 shows as 30; a month with no value shows as 50.
                val shown = climate?.userOverrides?.getOrNull(i) ?: climate?.monthlyClearFraction?.getOrNull(i) ?: 0.5
                val percent = (shown * 100).roundToInt()
                NumberField(
                    label = "${monthAbbreviations[i]} clear %",
                    value = percent.toString(),
                    modifier = Modifier.weight(1f),
                    tooltip = "Share of clear nights; not used by tonight's plan",
                    onCommit = { entered ->
                        entered.toDoubleOrNull()?.let { percent ->
                            // Input is whole percent, stored as a ratio clamped to 0–1: "45"
                            // becomes 0.45, "120" becomes 1.0 and "-5" becomes 0.0. Text that does
                            // not parse leaves the month unchanged.
                            state.editLocation { it.copy(climateProfile = typedMonth(it.climateProfile, i, (percent / 100.0).coerceIn(0.0, 1.0))) }
                        }
                    }
                )
            }
        }
    }
}

private fun climateFetchLabel(fetching: Boolean): String =
    if (fetching) "Fetching… (this pulls 10 years of hourly data, may take a bit)"
    else "Fetch/Refresh from NASA POWER"

private fun formatSource(climate: SiteClimateProfileConfig?): String {
    val fetched =
        climate?.fetchedAtEpochSec?.takeIf { it > 0 }?.let {
            // The stored value is epoch seconds. It is shown as a date in the device's default
            // zone, so the same fetch can show different days on differently configured devices.
            Instant.ofEpochSecond(it).atZone(ZoneId.systemDefault()).toLocalDate().toString()
        }
    val tag = climate?.source ?: "none"
    return if (fetched != null) "Source: $tag (fetched $fetched)" else "Source: $tag"
}

/** [profile] with month [index] typed as [ratio]; a site with no profile yet gets one of typed months only. */
private fun typedMonth(profile: SiteClimateProfileConfig?, index: Int, ratio: Double): SiteClimateProfileConfig {
    val base = profile ?: SiteClimateProfileConfig(emptyList(), source = "typed", fetchedAtEpochSec = 0)
    return base.copy(userOverrides = List(12) { if (it == index) ratio else base.userOverrides.getOrNull(it) })
}

/** Replaces the config's site location with [change]'s result. */
private fun ConfigTargets.editLocation(change: (LocationConfig) -> LocationConfig) =
    edit { it.copy(location = change(it.location)) }

/** Picks which forecast source feeds the planner and shows the one currently in use. */
@Composable
private fun ForecastSourcePicker(
    state: ConfigTargets,
    binding: ForecastSourceBinding
) {
    // A null key stands for the default choice. Picking it stores no source id.
    data class SourceOption(val key: String?, val label: String)
    val options =
        listOf(
            SourceOption(
                key = null,
                label = "Default (Astrospheric with a key, otherwise 7Timer!)"
            ),
            SourceOption(key = "7timer", label = "7Timer! ASTRO — free, no key, 72h"),
            SourceOption(
                key = "astrospheric",
                label = "Astrospheric — needs an API key, 82h"
            )
        )
    var pickerOpen by remember { mutableStateOf(false) }
    // An unknown stored source is shown as its raw id.
    val selectedLabel =
        options.firstOrNull { it.key == state.session.forecastProviderId }?.label
            ?: state.session.forecastProviderId ?: options.first().label
    Box(modifier = Modifier.fillMaxWidth()) {
        InfoTip("Default: Astrospheric with an API key, else 7Timer!") {
            OutlinedButton(
                onClick = { pickerOpen = true },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(selectedLabel)
            }
        }
        DropdownMenu(
            expanded = pickerOpen,
            onDismissRequest = { pickerOpen = false }
        ) {
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option.label) },
                    onClick = {
                        state.edit { it.copy(forecastProviderId = option.key) }
                        pickerOpen = false
                    }
                )
            }
        }
    }
    val statusText =
        if (binding.id == "stub") {
            "Using a simulated forecast — no live source is available."
        } else {
            val note = binding.label
            // With no coverage the sentence is left off. A value of 72 appends " Covers about
            // 72h."
            val coverageText = binding.nominalHorizonHours?.let { " Covers about ${it}h." } ?: ""
            "Using $note.$coverageText"
        }
    Text(
        text = statusText,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
    // Attribution, shown while 7Timer! is the source in use.
    if (binding.id == "7timer") {
        Text(
            text = "Forecast data by 7Timer! (7timer.info), derived from NOAA/NCEP GFS.",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

@Composable
private fun timezoneHint(invalid: Boolean) {
    Text(if (invalid) "Unrecognized zone — falling back to a longitude estimate (no DST)"
    else "e.g. America/Denver — blank falls back to a longitude estimate (no DST)")
}

/** Timezone input; a non-blank value that is not a known zone id is flagged as an error. */
@Composable
private fun TimezoneField(value: String, onValueChange: (String) -> Unit) {
    // ZoneId.of throws on an unknown or malformed id, and runCatching turns that into the error
    // flag. A blank value is never flagged, because blank selects the longitude estimate.
    val invalid = value.isNotBlank() && runCatching { ZoneId.of(value) }.isFailure
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Timezone") },
        supportingText = { timezoneHint(invalid) },
        isError = invalid,
        singleLine = true
    )
}
