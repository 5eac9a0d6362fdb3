package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.taldarix.nightfront.forecast.ForecastSourceBinding
import com.taldarix.nightfront.ui.SaveMessages
import com.taldarix.nightfront.ui.SiteMessages
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.components.HoverTip
import java.time.Instant
import java.time.ZoneId

// "Source: <name>", followed by the local fetch date when one is known.
private fun sourceCaption(state: AnalysisState): String {
    val fetched = state.sourceFetchedAt()?.let {
        // Seconds since the epoch, shown as a date in the device's zone, so near midnight it can
        // differ from the UTC date.
        Instant.ofEpochSecond(it).atZone(ZoneId.systemDefault()).toLocalDate().toString()
    }
    return if (fetched != null) "Source: " + state.sourceName() + " (fetched " + fetched + ")" else "Source: " + state.sourceName()
}

// A save blocked by the seasonal plan becomes a pending resolution for that action;
// any other message is shown as the error text.
private fun rememberSiteSaveResult(pendingResolution: MutableState<Pair<SaveMessages.PendingAction, String>>, errorText: MutableState<String>, action: SaveMessages.PendingAction, target: String, message: String) {
    // Exact string match: a change to this message's wording anywhere sends blocked saves to the
    // error text instead of a pending resolution.
    if (message == "The seasonal plan could not be saved here: save it, or discard it first.") {
        pendingResolution.value = Pair(action, target)
    } else {
        errorText.value = message
    }
}

@Composable
private fun TimezoneHelperText(isError: Boolean) {
    Text(
        text = "IANA zone (e.g. America/New_York) for correct local-night dark-window math near a DST change.",
        color = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
    )
}

@Composable
private fun TimezoneField(value: String, onValueChange: (String) -> Unit) {
    // Only a non-blank value that is not a valid zone id counts as an error.
    val invalidZone = value.isNotBlank() && runCatching {
        ZoneId.of(value)
    }.isFailure
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text("Timezone (IANA)") },
        singleLine = true,
        isError = invalidZone,
        supportingText = { TimezoneHelperText(isError = invalidZone) },
        modifier = Modifier.fillMaxWidth()
    )
}

@Composable
private fun ForecastSourceSummary(binding: ForecastSourceBinding) {
    Text(
        text = when {
            binding.isNone() -> "Plans without weather. Save Tonight's Plan keeps working: equipment, altitude, Moon, darkness/twilight, your date windows and reservations, and target exposures still drive it."
            binding.getRequiresKey() -> ("Use a ${binding.getLabel()} API key to see the weather forecast for this site inside the Forecast panel. The page opens in your browser: create an account (or log in), copy the key " + "from your dashboard, then paste it here.")
            else -> ("${binding.getLabel()} gives real, service-derived (NOAA/NCEP GFS) weather. Transparency, seeing and conditions scores are derived from it and never guessed. " + "Windows are ${binding.getStepName()}-hour blocks covering about ${binding.getHorizonDays()} ${(if (binding.getHorizonDays() == 1L) "day" else "days")}.")
        },
        color = if (binding.isNone()) MaterialTheme.colorScheme.onSurfaceVariant else LocalContentColor.current,
        style = MaterialTheme.typography.bodySmall
    )
}

@Composable
private fun ForecastSourcePicker(state: AnalysisState, binding: ForecastSourceBinding) {
    val options = listOf(Pair("7timer", "7Timer! ASTRO \u2014 free, no key, 72h"), Pair("astrospheric", "Astrospheric \u2014 needs an API key, 82h"), Pair("none", "None \u2014 plan without weather"))
    val builtInDefaultLabel = "Default (Astrospheric with a key, otherwise 7Timer!)"
    val hasDefault = state.hasDefaultForecastSource()
    // With a configured default, the site's own choice is shown, and null means the "Default"
    // entry; otherwise the global source is shown.
    val selected = if (hasDefault) state.siteForecastSource() else state.forecastSource()
    // With a configured default, the "Default" entry names the source it resolves to.
    val defaultEntryLabel = if (hasDefault) {
        SiteMessages.homeSiteMessage(
            options.firstOrNull { it.first == state.defaultForecastSource() }?.second?.substringBefore(" \u2014") ?: "Default"
        )
    } else {
        builtInDefaultLabel
    }
    // The "Default" entry has a null id, so a null selection matches it.
    val entries = listOf<Pair<String?, String>>(Pair(null, defaultEntryLabel)) + options
    var expanded by remember { mutableStateOf(false) }
    // Falls back to the raw id for an unknown source, then to the "Default" label when nothing is
    // selected.
    val selectedLabel = entries.firstOrNull { it.first == selected }?.second ?: selected ?: entries.first().second
    Box(modifier = Modifier.fillMaxWidth()) {
        HoverTip("Default: Astrospheric with an API key, else 7Timer!") {
            OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
                Text(selectedLabel)
            }
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Choosing "Default" passes a null id to setForecastSource.
            entries.forEach { (id, label) ->
                DropdownMenuItem(text = {
                    Text(label)
                }, onClick = {
                    state.setForecastSource(id)
                    expanded = false
                })
            }
        }
    }
    // The tip text is given only for the none source; other sources pass null.
    HoverTip(
        if (binding.isNone()) "Nothing is loaded, fetched or paid for. Plans use altitude, your horizon, the Moon, darkness, your date windows and reservations, and every exposure counts as taken. For an imaging computer that is never online" else null
    ) {
        ForecastSourceSummary(binding)
    }
    // The attribution line appears only when the bound source id is "7timer".
    if (binding.getId() == "7timer") {
        Text(
            text = "Forecast data by 7Timer! (7timer.info), derived from NOAA/NCEP GFS.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
