/*
 * Builds the Site screen as one scrolling Compose column. It edits a site's location, forecast
 * source, API key and monthly clear-sky profile, and it hosts the sites list, forecast section and
 * sites library. Each edit goes through ConfigTargets: location changes pass through the private
 * editLocation extension, and other settings call edit or editSite directly. Location fields and
 * editLocation both take state.siteConfig's location first and state.session's otherwise, so edits
 * land on the values on screen. Transient UI state lives in remember slots and is not persisted:
 * key visibility, fetch progress, a pending removal and the add-site menu's view. The add-site
 * menu runs on three MutableState values that small helper functions flip on clicks.
 */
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
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import com.taldarix.nightfront.app.AppPrefs
import com.taldarix.nightfront.app.LocationConfig
import com.taldarix.nightfront.app.SiteConfig
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.app.SiteClimateProfileConfig
import com.taldarix.nightfront.climate.NasaPowerClimateSource
import com.taldarix.nightfront.forecast.ForecastSourceBinding
import com.taldarix.nightfront.mosaic.ConfigTargets
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.ui.DialogMessages
import com.taldarix.nightfront.ui.SiteScreenState
import com.taldarix.nightfront.ui.components.ColumnHeader
import com.taldarix.nightfront.ui.components.ConfirmDialog
import com.taldarix.nightfront.ui.components.HoverTip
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
 * Indexed 0 to 11 by the same month index as the climate profile lists, so index 0 labels the
 * first element of monthlyClearFraction and userOverrides.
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
    // With sites listed, the fields below show and edit the viewed (else home) site.
    val site = state.siteConfig?.location ?: state.session.location
    // Rows for every site in the session, with the viewed site flagged. The size of this list
    // decides both whether SitesList shows and which header layout is used.
    val rows = SiteScreenState.rows(state.session, state.viewedSiteId)
    // Starts hidden each time the screen enters composition, so the key is masked until the user
    // asks to see it.
    var keyVisible by remember { mutableStateOf(false) }
    // The last parse error reported by either DegreeField; null means nothing to show.
    var coordinateError by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The list appears only once two or more sites exist.
        if (rows.size >= 2) SitesList(state, rows)
        // Two columns split 45/55 by weight: editable site settings on the left and the climate
        // card on the right.
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Column(
                modifier = Modifier.weight(0.45f),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // With a single site the header is the fixed "Site Location"; with two or
                    // more, the site name is passed to DialogMessages.siteLocation to build it.
                    SectionHeader(if (rows.size >= 2) DialogMessages.siteLocation(site.siteName) else "Site Location")
                    Spacer(Modifier.weight(1f))
                    // With two sites or more, the list above holds the add button.
                    if (rows.size < 2) AddSiteMenu(state, "+ Add a site…")
                }
                SiteLoadDropdown(state, Modifier.fillMaxWidth())
                // Each keystroke is written straight into the location through editLocation;
                // nothing is buffered locally.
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
                // Read-only echo of the stored decimal degrees, to five places. For example, a
                // latitude of 39.7392 shows as 39.73920°. String.format uses the default locale,
                // so the decimal separator can differ.
                Text(
                    text = "%.5f°, %.5f°".format(site.latitude, site.longitude),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.secondary
                )
                val coordError = coordinateError
                if (coordError != null) {
                    Text(
                        coordError,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error
                    )
                }
                // Commits on NumberField's commit callback rather than per keystroke. Text that
                // does not parse as a Double, such as "12m", keeps the previous elevation.
                NumberField(
                    label = "Elevation (m)",
                    value = site.elevationMeters.toString(),
                    onCommit = { text ->
                        state.editLocation { it.copy(elevationMeters = text.toDoubleOrNull() ?: it.elevationMeters) }
                    }
                )
                // A null timezone is shown as an empty field, and a blank entry is stored back as
                // null, so clearing the field removes the zone.
                TimezoneField(
                    value = site.timezoneId.orEmpty(),
                    onValueChange = { zone -> state.editLocation { it.copy(timezoneId = zone.ifBlank { null }) } }
                )

                SectionHeader("Forecast Source")
                ForecastSourcePicker(state, forecastBinding)

                SectionHeader("Astrospheric API Key")
                // Whitespace-only input counts as blank and is stored as null, so clearing the
                // field removes the key rather than saving an empty one.
                OutlinedTextField(
                    value = state.session.astrosphericApiKey.orEmpty(),
                    onValueChange = { key -> state.edit { it.copy(astrosphericApiKey = key.ifBlank { null }) } },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Astrospheric API key") },
                    trailingIcon = {
                        InfoTip("Show or hide the key") {
                            // Only flips the masking; the stored key is the same either way.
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
            // The climate section sits in its own column so its header and month grid line up with
            // the left side.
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
    // Same site choice as SiteScreen, so the months shown are the ones editLocation will change.
    val site = state.siteConfig?.location ?: state.session.location
    val climate = site.climateProfile
    // The scope is tied to this composable, so a fetch in progress is cancelled if the section
    // leaves composition.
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
        // The button stays disabled while a fetch runs, so only one request is in flight at a time
        // from this section.
        InfoTip("Fill the months below, unless you typed a value") {
            Button(
                onClick = {
                    scope.launch {
                        fetching = true
                        fetchError = null
                        try {
                            // Uses the coordinates, elevation and zone as they were at the
                            // recomposition that built this click handler.
                            val fetched = NasaPowerClimateSource().fetchProfile(Location(site.latitude, site.longitude, site.elevationMeters, site.timezoneId))
                            // Typed months stay; the fetch fills the months under them.
                            state.editLocation {
                                // The fetched series, source tag and timestamp replace the old
                                // ones. Existing user overrides are copied across, or 12 nulls are
                                // used when there was no profile, so typed months survive a
                                // refresh.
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
                            // Rethrown so cancellation still ends the coroutine; only other
                            // failures become a message on screen.
                            throw e
                        } catch (e: Exception) {
                            // Falls back to the exception's class name when it has no message, so
                            // the error line is never just "Climate fetch failed: null".
                            fetchError = e.message ?: e::class.simpleName
                        } finally {
                            // Runs on success, failure and cancellation alike, so the button never
                            // stays stuck disabled.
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
    // Copied to a local so the null check smart-casts the delegated state value.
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
                // Precedence is typed, then fetched, then 0.5. For example, an override of 0.8
                // over a fetched 0.6 shows 80. getOrNull keeps short or empty lists from throwing.
                val shown = climate?.userOverrides?.getOrNull(i) ?: climate?.monthlyClearFraction?.getOrNull(i) ?: 0.5
                // Rounds to whole percent for display, so 0.734 shows as 73. Committing that text
                // unchanged stores 0.73, not 0.734.
                val percent = (shown * 100).roundToInt()
                // Entries are divided by 100 and clamped: 150 is stored as 1.0 and -5 as 0.0.
                // Non-numeric text is ignored.
                NumberField(
                    label = "${monthAbbreviations[i]} clear %",
                    value = percent.toString(),
                    modifier = Modifier.weight(1f),
                    tooltip = "Share of clear nights; not used by tonight's plan",
                    onCommit = { entered ->
                        entered.toDoubleOrNull()?.let { percent ->
                            state.editLocation { it.copy(climateProfile = typedMonth(it.climateProfile, i, (percent / 100.0).coerceIn(0.0, 1.0))) }
                        }
                    }
                )
            }
        }
    }
}

/**
 * Picks the button caption from the fetch flag.
 */
private fun climateFetchLabel(fetching: Boolean): String =
    if (fetching) "Fetching… (this pulls 10 years of hourly data, may take a bit)"
    else "Fetch/Refresh from NASA POWER"

/**
 * Builds the status line next to the fetch button from the profile's source tag and timestamp.
 */
private fun formatSource(climate: SiteClimateProfileConfig?): String {
    val fetched =
        climate?.fetchedAtEpochSec?.takeIf { it > 0 }?.let {
            // Converted in the device's zone and printed as an ISO local date.
            Instant.ofEpochSecond(it).atZone(ZoneId.systemDefault()).toLocalDate().toString()
        }
    val tag = climate?.source ?: "none"
    return if (fetched != null) "Source: $tag (fetched $fetched)" else "Source: $tag"
}

/** [profile] with month [index] typed as [ratio]; a site with no profile yet gets one of typed months only. */
private fun typedMonth(profile: SiteClimateProfileConfig?, index: Int, ratio: Double): SiteClimateProfileConfig {
    // A new profile starts with no fetched months and a zero timestamp, so display falls through
    // to typed values and then to 0.5.
    val base = profile ?: SiteClimateProfileConfig(emptyList(), source = "typed", fetchedAtEpochSec = 0)
    // Always rebuilds a 12-slot list. For example, typing month 2 as 0.4 on empty overrides gives
    // nulls everywhere except slot 2, which holds 0.4.
    return base.copy(userOverrides = List(12) { if (it == index) ratio else base.userOverrides.getOrNull(it) })
}

/** Replaces the site location (the config's, and the viewed site's when sites are listed) with [change]'s result. */
private fun ConfigTargets.editLocation(change: (LocationConfig) -> LocationConfig) {
    // change runs once, and its single result is passed to both editSite lambdas, so both targets
    // receive an identical location.
    val location = change(siteConfig?.location ?: session.location)
    editSite({ it.copy(location = location) }, { it.copy(location = location) })
}

/** Picks which forecast source feeds the planner and shows the one currently in use. */
@Composable
private fun ForecastSourcePicker(
    state: ConfigTargets,
    binding: ForecastSourceBinding
) {
    // A null key stands for the default choice. Picking it stores no source id.
    data class SourceOption(val key: String?, val label: String)
    // The order here is the menu order. The null-key Default entry is first, which the label
    // fallback below relies on.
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
            ),
            SourceOption(key = "none", label = "None — plan without weather")
        )
    // Open state of the dropdown; the menu closes on dismiss or after a pick.
    var pickerOpen by remember { mutableStateOf(false) }
    // A listed site keeps its own choice; Default there follows home, then the config.
    val siteEntry = state.siteConfig
    // When a site entry exists, its id is used even if null, which selects Default. The session's
    // id is not consulted then.
    val chosen = if (siteEntry != null) siteEntry.forecastProviderId else state.session.forecastProviderId
    // An unknown stored source is shown as its raw id.
    val selectedLabel =
        options.firstOrNull { it.key == chosen }?.label
            ?: chosen ?: options.first().label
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
            // Each pick writes the same key to both editSite targets; Default writes null.
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option.label) },
                    onClick = {
                        state.editSite({ it.copy(forecastProviderId = option.key) }, { it.copy(forecastProviderId = option.key) })
                        pickerOpen = false
                    }
                )
            }
        }
    }
    // Reports the source actually bound, which can differ from the picked option. Checks run in
    // order: none, then the "stub" id, then the bound label.
    val statusText =
        if (binding.isNone) {
            "No forecast: plans ignore cloud, seeing and transparency, except near a connected device's reading."
        } else if (binding.id == "stub") {
            "Using a simulated forecast — no live source is available."
        } else {
            val note = binding.label
            // A missing horizon drops the sentence. For example, label X with horizon 72 gives
            // "Using X. Covers about 72h.", and with no horizon just "Using X."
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
        // Keyed on the bound source id, so the credit also shows when Default resolves to 7Timer!.
        Text(
            text = "Forecast data by 7Timer! (7timer.info), derived from NOAA/NCEP GFS.",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * Supporting text under the timezone field; the wording switches when the entry is not a
 * recognized zone.
 */
@Composable
private fun timezoneHint(invalid: Boolean) {
    Text(if (invalid) "Unrecognized zone — falling back to a longitude estimate (no DST)"
    else "e.g. America/Denver — blank falls back to a longitude estimate (no DST)")
}

/** Timezone input; a non-blank value that is not a known zone id is flagged as an error. */
@Composable
private fun TimezoneField(value: String, onValueChange: (String) -> Unit) {
    // ZoneId.of throws for unknown or malformed ids, and runCatching turns that into a failure
    // flag. This is re-checked on every recomposition, and blank input is never flagged.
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

/** The config's sites: click a row to view and edit it below; make another home, or remove one. */
@Composable
private fun SitesList(state: ConfigTargets, rows: List<SiteScreenState.SiteRow>) {
    // Keyed on state, so a pending removal and its error reset when a different ConfigTargets is
    // passed in.
    var removing by remember(state) { mutableStateOf<SiteScreenState.SiteRow?>(null) }
    var removeError by remember(state) { mutableStateOf<String?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SectionHeader("Sites")
            Spacer(Modifier.weight(1f))
            AddSiteMenu(state, "+ Add ▾")
        }
        SitesHeaderRow()
        // Selecting a row shows whatever switchSite returns as the error line, and null clears it.
        // Make-home and remove clear any earlier error first.
        rows.forEach { row ->
            SiteListRow(
                row = row,
                onSelect = { removeError = state.switchSite(row.id) },
                onMakeHome = { removeError = null; state.edit { it.copy(homeSiteId = row.id) } },
                onRemove = { removeError = null; removing = row },
            )
        }
        Text(
            text = "Home can't be removed; make another site home first.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // Shown under the list until the next select, make-home or remove action replaces it.
        removeError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    }
    // The dialog exists only while a row is pending. Confirming clears it before calling
    // removeSite, whose result becomes the error line.
    removing?.let { row ->
        ConfirmDialog(
            title = "Remove ${row.name}?",
            // With two sites, removing one leaves the list with one.
            message = if (rows.size == 2) DialogMessages.removingSiteWarning(row.name) else "${row.name} is taken off this config's sites.",
            onConfirm = { removing = null; removeError = state.removeSite(row.id) },
            onDismiss = { removing = null },
        )
    }
}

// Column weights here must match the ones used by SiteListRow.
@Composable
private fun SitesHeaderRow() = Row(
    Modifier
        .fillMaxWidth()
        .padding(horizontal = 6.dp),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
) {
    ColumnHeader("Site", "The site's name; click a row to plan for it and edit it below", Modifier.weight(0.26f))
    ColumnHeader("Latitude", "Degrees north (N) or south (S) of the equator", Modifier.weight(0.14f))
    ColumnHeader("Longitude", "Degrees east (E) or west (W) of Greenwich", Modifier.weight(0.15f))
    ColumnHeader(
        "Floor",
        "What sets the lowest altitude here: a horizon file, or Min Altitude",
        Modifier.weight(0.13f),
    )
    // These two spacers stand in for the pills-and-home column (0.2) and the delete column (0.12),
    // so the six weights add up to 1.0.
    Spacer(Modifier.weight(0.2f))
    Spacer(Modifier.weight(0.12f))
}

@Composable
private fun SiteListRow(
    row: SiteScreenState.SiteRow,
    onSelect: () -> Unit,
    onMakeHome: () -> Unit,
    onRemove: () -> Unit,
) = Row(
    Modifier
        .fillMaxWidth()
        .then(
            if (row.isViewed) {
                // Highlight is applied before clickable and padding, so it covers the padded area
                // under the click ripple.
                Modifier.background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(6.dp))
            } else {
                Modifier
            }
        )
        .clickable(onClick = onSelect)
        .padding(horizontal = 6.dp, vertical = 2.dp),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    // Long names are cut to one line with an ellipsis so the weighted columns stay aligned.
    Text(row.name, Modifier.weight(0.26f), overflow = TextOverflow.Ellipsis, maxLines = 1)
    Text(
        DialogMessages.formatLatitude(row.latitude),
        Modifier.weight(0.14f),
        fontFamily = FontFamily.Monospace,
        style = MaterialTheme.typography.bodySmall,
    )
    Text(
        DialogMessages.formatLongitude(row.longitude),
        Modifier.weight(0.15f),
        fontFamily = FontFamily.Monospace,
        style = MaterialTheme.typography.bodySmall,
    )
    Text(
        row.title,
        Modifier.weight(0.13f),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurface,
    )
    // Pills and the home button share one weighted cell. The home button appears only on rows that
    // are not already home.
    Row(Modifier.weight(0.2f), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
        if (row.isHome) SitePill("Home", MaterialTheme.colorScheme.primary)
        if (row.isViewed) SitePill("Viewed", MaterialTheme.colorScheme.secondary)
        if (!row.isHome) HoverTip("Make this the site older NightFront builds plan at") {
            IconButton(onClick = onMakeHome) {
                Icon(Icons.Outlined.Home, contentDescription = "Old home site")
            }
        }
    }
    // The delete button is shown on every row, including home; what happens on removal is reported
    // through removeError in SitesList.
    Box(Modifier.weight(0.12f)) {
        HoverTip("Remove this site from the config") {
            IconButton(onClick = onRemove) {
                Icon(Icons.Outlined.Delete, contentDescription = "Remove ${row.name}")
            }
        }
    }
}

@Composable
private fun SitePill(label: String, color: Color) {
    // A corner radius of 50 percent rounds the short ends fully into a capsule.
    Surface(shape = RoundedCornerShape(50), color = color) {
        Text(label, Modifier.padding(horizontal = 10.dp, vertical = 3.dp))
    }
}

@androidx.compose.runtime.Composable
private fun addSiteButtonText(text: String) {
    Text(text)
}

@Composable
private fun addSiteButton(
    savedConfigs: MutableState<List<SiteConfig>>,
    isDirty: MutableState<Boolean>,
    minimized: MutableState<Boolean>,
    label: String,
) {
    // Each click reloads saved sites from AppPrefs and resets dirty to false, so the menu opens on
    // its top-level entries. It also sets minimized to true, which AddSiteMenu uses as the menu's
    // expanded flag.
    Button(
        onClick = {
            savedConfigs.value = AppPrefs.loadSites()
            isDirty.value = false
            minimized.value = true
        },
    ) { addSiteButtonText(label) }
}

/**
 * Called on dismiss; setting the flag to false collapses the menu.
 */
private fun hideSiteDialog(minimized: MutableState<Boolean>) {
    minimized.value = false
}

/**
 * Switches the open menu to the saved-sites list without closing it.
 */
private fun openSiteForm(isDirty: MutableState<Boolean>) {
    isDirty.value = true
}

// No-op callback.
private fun emptyAction() {}

/**
 * Applies no saved config, which the menu labels "New site", then collapses the menu.
 */
private fun clearSiteConfig(
    model: AnalysisState,
    minimized: MutableState<Boolean>,
) {
    model.applySavedConfig(null)
    minimized.value = false
}

/**
 * Returns the open menu to its top-level entries.
 */
private fun closeSiteForm(isDirty: MutableState<Boolean>) {
    isDirty.value = false
}

@androidx.compose.runtime.Composable
private fun siteNameText(visible: SiteConfig) {
    // A blank or whitespace-only name shows as "(unnamed site)" so every entry has readable text.
    Text(
        visible
            .siteName
            .takeIf { it.isNotBlank() } ?: "(unnamed site)",
    )
}

/**
 * Applies the chosen saved config, then collapses the menu.
 */
private fun saveSite(
    model: AnalysisState,
    site: SiteConfig,
    minimized: MutableState<Boolean>,
) {
    model.applySavedConfig(site)
    minimized.value = false
}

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
    // dirty chooses the view: false shows Saved sites and New site, true shows Back, a divider and
    // the saved list.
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
        // With nothing saved, one disabled entry is shown, and the forEach below adds nothing.
        if (readSites(sites).isEmpty()) {
            // Shown as a disabled entry when nothing is saved yet
            DropdownMenuItem(
                text = { Text("No saved sites") },
                onClick = {},
                enabled = false,
            )
        }
        // The list is the one loaded by the last addSiteButton click, not a live read of AppPrefs.
        readSites(sites).forEach { config ->
            DropdownMenuItem(
                text = { siteNameText(config) },
                onClick = { saveSite(analysis, config, siteEditing) },
            )
        }
    }
}

/** The add-site button and its menu: a saved site from the library, or a new site. */
@Composable
private fun AddSiteMenu(state: ConfigTargets, label: String) {
    // Saved sites, list view and expanded flags live here and are shared by reference with the
    // helpers. Only one AddSiteMenu is on screen at a time, in the header or in SitesList.
    val saved = remember { mutableStateOf<List<SiteConfig>>(emptyList()) }
    val dirty = remember { mutableStateOf(false) }
    val open = remember { mutableStateOf(false) }
    Box {
        addSiteButton(saved, dirty, open, label)
        DropdownMenu(expanded = open.value, onDismissRequest = { hideSiteDialog(open) }) {
            addSiteMenuItems(state, dirty, open, saved, this)
        }
    }
}

/**
 * Reading value during composition subscribes the caller, so the menu recomposes when the view
 * flag flips.
 */
private fun isDirty(dirty: MutableState<Boolean>): Boolean = dirty.value

/**
 * Like isDirty, this reads the state during composition, so the menu updates when a new list is
 * loaded.
 */
private fun readSites(sites: MutableState<List<SiteConfig>>): List<SiteConfig> = sites.value
