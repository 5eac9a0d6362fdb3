/*
 * Compose pieces of a sites settings screen: a site list with home, remove and select actions, an
 * add-site menu, a monthly clear-sky grid, a timezone field and a forecast source picker. Every
 * composable reads from AnalysisState and sends each user action back through its methods.
 * Short-lived UI state lives in remembered MutableState holders: a site awaiting removal, a change
 * held behind the unsaved-plan prompt, whether a menu is open. Several plain helpers take those
 * holders as parameters so a click can set or clear them. A non-null holder shows its dialog and
 * setting it back to null closes it, so a held change runs only after the user confirms.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.DialogMessages
import com.taldarix.nightfront.ui.RemoveMessages
import com.taldarix.nightfront.ui.SaveMessages
import com.taldarix.nightfront.ui.components.ConfirmDialog
import com.taldarix.nightfront.ui.components.HeroHeading
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import com.taldarix.nightfront.ui.SiteScreenState
import com.taldarix.nightfront.ui.components.ColumnHeader
import com.taldarix.nightfront.ui.components.HoverTip
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.taldarix.nightfront.ui.components.Numerals
import com.taldarix.nightfront.ui.components.tooltipText
import com.taldarix.nightfront.ui.Site
import kotlin.math.roundToInt
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.MutableState
import com.taldarix.nightfront.forecast.ForecastSourceBinding
import com.taldarix.nightfront.ui.SiteMessages
import java.time.Instant
import java.time.ZoneId
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Button
import com.taldarix.nightfront.app.AppPrefs
import com.taldarix.nightfront.app.SiteConfig
import com.taldarix.nightfront.ui.SaveMessages.PendingAction
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import com.taldarix.nightfront.climate.NasaPowerClimateSource

/**
 * Draws the heading, the header row, one row per entry in rows and the notes, then the two dialogs
 * outside the Column. The remove dialog stores the String? returned by state.removeSite in
 * removeError, and the discard dialog runs state.applyHeldSiteChange before it clears its holder.
 */
@Composable
private fun SitesList(state: AnalysisState, rows: List<AnalysisState.Site>) {
    // The message shown when removing a site fails, and the site (with its warning text)
    // awaiting remove confirmation.
    val removeError = remember(state) { mutableStateOf<String?>(null) }
    // Keying remember on state recreates all three holders when a different AnalysisState is
    // passed, so a dialog left open for one state does not carry over to the next.
    val removing = remember(state) { mutableStateOf<Pair<AnalysisState.Site, String>?>(null) }
    // The change a toggle or name click holds back behind the unsaved-plan prompt, with its text.
    val pendingSiteChange = remember(state) { mutableStateOf<Pair<SaveMessages.PendingAction, String>?>(null) }

    // Caps the list width at 880dp so rows do not stretch across wide windows.
    Column(
        modifier = Modifier.widthIn(max = 880.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The primary action sits at the trailing end of the heading row.
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            HeroHeading("Sites")
            // The weighted Spacer takes all the row's free width, which is what pushes the add
            // button to the end; without the weight the button would sit right after the heading.
            Spacer(Modifier.weight(1f))
            AddSiteButton(state, "+ Add ▾")
        }
        SitesHeaderRow()
        // Each callback first clears removeError, so an old failure message goes away once the
        // user acts again. Toggle passes the negated home flag to toggledCheckAction; for a site
        // with isHome true, changedChecked is false. A null action means no prompt is needed.
        // Select works the same way through selectSiteAction and holds the site name as its text.
        rows.forEach { site ->
            SiteListRow(
                site = site,
                onToggle = {
                    removeError.value = null
                    val changedChecked = !site.isHome
                    val action = toggledCheckAction(state.planState, changedChecked)
                    if (action == null) {
                        // No prompt is needed, so the check change is applied at once.
                        state.toggleSiteCheck(site)
                    } else {
                        // Setting this pair opens the ConfirmDialog below; the change itself waits
                        // until Discard calls applyHeldSiteChange with the same action and text.
                        pendingSiteChange.value = action to toggledCheckSpecName(state.planState, changedChecked)
                    }
                },
                onRemove = {
                    removeError.value = null
                    removing.value = site to DialogMessages.instance.removingSiteWarning(site.name)
                },
                onSelect = {
                    removeError.value = null
                    val action = selectSiteAction(state.planState)
                    if (action == null) state.selectSiteChecked(site)
                    else pendingSiteChange.value = action to site.name
                },
            )
        }
        // This note is shown under every list, whatever its size.
        Text(
            text = "Home can't be removed; make another site home first.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // With exactly two sites, warn about the one that is not home.
        if (rows.size == 2) {
            // firstOrNull picks the first non-home entry. For the rows Home and Ridge, the warning
            // names Ridge; if no entry is non-home, nothing is shown.
            rows.firstOrNull { !it.isHome }?.let { last ->
                Text(
                    text = DialogMessages.instance.removingSiteWarning(last.name),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // Only a non-null String returned by removeSite reaches this line and is shown in the
        // error color; null hides it.
        removeError.value?.let { message ->
            Text(text = message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }

    // Confirmation before a site is removed.
    removing.value?.let { (site, message) ->
        AlertDialog(
            onDismissRequest = { removing.value = null },
            confirmButton = {
                TextButton(onClick = {
                    removing.value = null
                    removeError.value = state.removeSite(site)
                }) { Text("Remove") }
            },
            dismissButton = {
                TextButton(onClick = { removing.value = null }) { Text("Cancel") }
            },
            title = { Text(RemoveMessages.instance.removeConfirmationPrompt(site.name)) },
            text = { Text(message) },
        )
    }

    // The discard prompt for an unsaved plan; Discard runs the held change, Cancel leaves
    // everything as it was.
    pendingSiteChange.value?.let { (action, text) ->
        ConfirmDialog(
            title = "Plans not saved",
            message = SaveMessages.instance.seasonalPlanMessage(state.planFile?.name, action),
            onConfirm = {
                removeError.value = null
                state.applyHeldSiteChange(action, text)
                pendingSiteChange.value = null
            },
            onDismiss = { pendingSiteChange.value = null },
            confirmLabel = "Discard",
        )
    }
}

/**
 * Indexed 0..11 by month in SiteClimateSection, so the order must match the indices of the climate
 * lists.
 */
private val monthNames = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

/**
 * Clicking the button clears done and opens the menu. The menu shows one item per Site in done,
 * and picking one calls state.addSite and closes the menu.
 */
@Composable
private fun AddSiteButton(state: AnalysisState, label: String) {
    var open by remember { mutableStateOf(false) }
    var close by remember { mutableStateOf(false) }
    // Sites listed in the dropdown; plain remember keeps the list across recompositions of this
    // button.
    var done by remember { mutableStateOf<List<Site>>(emptyList()) }
    // The Box gives the DropdownMenu the button's position as its anchor.
    Box {
        tooltipText("Add a site this rig is taken to; it copies this site's Min Altitude, with no custom horizon") {
            TextButton(onClick = {
                done = emptyList()
                close = false
                open = true
            }) { Text(label) }
        }
        // Dismissing by tapping outside only closes the menu; no site is added.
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

/**
 * Lays out the heading, the Fetch button with its caption, an optional error line and a grid of
 * twelve editable month cells. Each cell shows a stored fraction as a whole percent and writes
 * typed numbers back through setClimateOverride.
 */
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
            // fetchClimate is called here with no source argument, unlike resetClimateSettings
            // below, which passes a NasaPowerClimateSource.
            TextButton(onClick = { state.fetchClimate() }) { Text("Fetch") }
        }
        Text(
            sourceLabel(state),
            color = MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // A non-null climateError adds one red line after the Fetch row.
    state.climateError?.let {
        Text(
            "Climate fetch failed: $it",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // Three months per row.
    for (start in 0 until 12 step 3) {
        // start takes 0, 3, 6 and 9, giving four rows. Each cell has weight 1f, so the three cells
        // share the row width equally.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (month in start until start + 3) {
                // A typed value wins over the fetched climate; 0.5 when neither is known.
                val fraction = state.climateOverrides.getOrNull(month)
                    ?: state.climateDefaults.getOrElse(month) { 0.5 }
                // Worked example: an override of 0.425 gives 42.5, which roundToInt turns into 43.
                // With no override and no default, 0.5 becomes 50.
                val pct = (fraction * 100).roundToInt()
                // For month index 2 this gives "Mar clear %".
                val label = "${monthNames[month]} clear %"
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

// "Source: <name>", followed by the local fetch date when one is known.
private fun sourceCaption(state: AnalysisState): String {
    // Converts epoch seconds to a calendar date in the device's default zone; LocalDate.toString
    // prints it in ISO year-month-day form.
    val fetched = state.sourceFetchedAt()?.let {
        Instant.ofEpochSecond(it).atZone(ZoneId.systemDefault()).toLocalDate().toString()
    }
    // With no fetch time, the caption is just "Source: " plus the source name.
    return if (fetched != null) "Source: " + state.sourceName() + " (fetched " + fetched + ")" else "Source: " + state.sourceName()
}

// A save blocked by the seasonal plan becomes a pending resolution for that action;
// any other message is shown as the error text.
private fun rememberSiteSaveResult(pendingResolution: MutableState<Pair<SaveMessages.PendingAction, String>>, errorText: MutableState<String>, action: SaveMessages.PendingAction, target: String, message: String) {
    // The check is exact String equality, so a message that differs by any character is treated as
    // an ordinary error and goes to errorText.
    if (message == "The seasonal plan could not be saved here: save it, or discard it first.") {
        // Storing the action with its target lets a later prompt replay exactly that change.
        pendingResolution.value = Pair(action, target)
    } else {
        errorText.value = message
    }
}

/**
 * The same help text switches to the error color when the field holds an unknown zone.
 */
@Composable
private fun TimezoneHelperText(isError: Boolean) {
    Text(
        text = "IANA zone (e.g. America/New_York) for correct local-night dark-window math near a DST change.",
        color = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
    )
}

/**
 * Validity is recomputed on each recomposition by trying ZoneId.of. "America/New_York" parses, so
 * it is not an error. An unknown id throws, so runCatching reports failure and the field is marked
 * as an error. A blank value is never marked.
 */
@Composable
private fun TimezoneField(value: String, onValueChange: (String) -> Unit) {
    // Only a non-blank value that is not a valid zone id counts as an error.
    val invalidZone = value.isNotBlank() && runCatching {
        ZoneId.of(value)
    }.isFailure
    // Every edit is forwarded unchanged, even an invalid zone; the error flag only changes how the
    // field looks.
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

/**
 * isNone is checked first, so a binding without weather never shows key instructions.
 * getHorizonDays is compared with 1L to choose the word: 1 gives "day", 3 gives "days".
 */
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

/**
 * entries puts a null-id Default entry before the three fixed options. selected is the site's own
 * source when a default exists, otherwise the global one. selectedLabel falls back first to the
 * raw id, then to the first label. For example, null matches Default, "astrospheric" shows its
 * long label, and an unknown "foo" shows "foo".
 */
@Composable
private fun ForecastSourcePicker(state: AnalysisState, binding: ForecastSourceBinding) {
    val options = listOf(Pair("7timer", "7Timer! ASTRO \u2014 free, no key, 72h"), Pair("astrospheric", "Astrospheric \u2014 needs an API key, 82h"), Pair("none", "None \u2014 plan without weather"))
    val builtInDefaultLabel = "Default (Astrospheric with a key, otherwise 7Timer!)"
    val hasDefault = state.hasDefaultForecastSource()
    val selected = if (hasDefault) state.siteForecastSource() else state.forecastSource()
    // With a configured default, the "Default" entry names the source it resolves to.
    val defaultEntryLabel = if (hasDefault) {
        // Takes the text before " —" of the option whose id matches the default, so "7timer" gives
        // "7Timer! ASTRO". An unmatched id gives "Default".
        SiteMessages.homeSiteMessage(
            options.firstOrNull { it.first == state.defaultForecastSource() }?.second?.substringBefore(" \u2014") ?: "Default"
        )
    } else {
        builtInDefaultLabel
    }
    // The Default entry's null id is what setForecastSource receives when the user picks it.
    val entries = listOf<Pair<String?, String>>(Pair(null, defaultEntryLabel)) + options
    var expanded by remember { mutableStateOf(false) }
    val selectedLabel = entries.firstOrNull { it.first == selected }?.second ?: selected ?: entries.first().second
    Box(modifier = Modifier.fillMaxWidth()) {
        HoverTip("Default: Astrospheric with an API key, else 7Timer!") {
            OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
                Text(selectedLabel)
            }
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Each pick sets the source and then closes the menu.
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
    // Only a binding without weather gets this hover text; every other binding passes null.
    HoverTip(
        if (binding.isNone()) "Nothing is loaded, fetched or paid for. Plans use altitude, your horizon, the Moon, darkness, your date windows and reservations, and every exposure counts as taken. For an imaging computer that is never online" else null
    ) {
        ForecastSourceSummary(binding)
    }
    // The attribution line appears only while the bound source id is "7timer".
    if (binding.getId() == "7timer") {
        Text(
            text = "Forecast data by 7Timer! (7timer.info), derived from NOAA/NCEP GFS.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Each click flips the shared expanded flag, and ToggleButtonText gets that flag and the button's
 * RowScope to draw its label.
 */
@Composable
private fun keyToggleButton(expanded: MutableState<Boolean>) {
    OutlinedButton(onClick = { expanded.value = !expanded.value }) {
        ToggleButtonText(expanded, this)
    }
}

/**
 * Wraps the toggle in a hover tip; the expanded holder is shared with whatever reads it.
 */
@Composable
private fun keyToggleLabel(expanded: MutableState<Boolean>) {
    HoverTip("Show or hide the key") {
        keyToggleButton(expanded)
    }
}

/**
 * flipActiveSitePreserveHome runs first, as an argument, and its result goes to reportSaveResult
 * together with SWITCH and the site's storageKey. applySiteChange later repeats the same call with
 * true.
 */
private fun requestSiteSwitch(
    site: AnalysisState.Site,
    model: AnalysisState,
    switchConfirm: MutableState<Pair<PendingAction, String>?>,
    saveMessage: MutableState<String?>,
) {
    reportSaveResult(
        switchConfirm,
        saveMessage,
        PendingAction.SWITCH,
        site.storageKey,
        model.flipActiveSitePreserveHome(site.storageKey),
    )
}

// Asks for confirmation when the site has a center to offer, otherwise reports directly.
private fun requestMakeHome(
    model: AnalysisState,
    site: AnalysisState.Site,
    pendingSite: MutableState<Pair<AnalysisState.Site, String>?>,
    saveMessage: MutableState<String?>,
) {
    // A non-null center text is stored with the site, which opens the confirm step. Without one,
    // saveMessage gets the same siteFormFor result that makeHomeConfirmButton would set.
    val introPoint = model.parseSiteCenter(site.storageKey)
    if (introPoint != null) {
        pendingSite.value = site to introPoint
    } else {
        saveMessage.value = model.siteFormFor(site.storageKey)
    }
}

/**
 * Same shape as requestSiteSwitch but with REMOVE and removeSavedSiteByKey called without its
 * second argument. A confirmed retry goes through applySiteChange with true.
 */
private fun requestSiteRemoval(
    site: AnalysisState.Site,
    model: AnalysisState,
    switchConfirm: MutableState<Pair<PendingAction, String>?>,
    saveMessage: MutableState<String?>,
) {
    reportSaveResult(
        switchConfirm,
        saveMessage,
        PendingAction.REMOVE,
        site.storageKey,
        model.removeSavedSiteByKey(site.storageKey),
    )
}

/**
 * Setting the holder to null closes the make-home confirmation.
 */
private fun clearPendingSite(pendingSite: MutableState<Pair<AnalysisState.Site, String>?>) {
    pendingSite.value = null
}

/**
 * Stores the siteFormFor message first, then clears pendingSite; clearing it hides the
 * confirmation.
 */
@Composable
private fun makeHomeConfirmButton(
    saveMessage: MutableState<String?>,
    model: AnalysisState,
    site: AnalysisState.Site,
    pendingSite: MutableState<Pair<AnalysisState.Site, String>?>,
) {
    OutlinedButton(
        onClick = {
            saveMessage.value = model.siteFormFor(site.storageKey)
            pendingSite.value = null
        },
        content = { SiteScreenComposables.MakeHomeButtonLambda(this) },
    )
}

/**
 * Cancel only clears the holder; no site method is called.
 */
@Composable
private fun makeHomeDismissButton(pendingSite: MutableState<Pair<AnalysisState.Site, String>?>) {
    OutlinedButton(
        onClick = { pendingSite.value = null },
        content = { SiteScreenComposables.DismissButtonLambda(this) },
    )
}

/**
 * The text comes from DialogMessages.makeHomePrompt with the site's name.
 */
@androidx.compose.runtime.Composable
private fun siteListIcon(site: AnalysisState.Site) {
    Text(DialogMessages.makeHomePrompt(site.name))
}

@androidx.compose.runtime.Composable
private fun siteListText(visible: String) {
    Text(visible)
}

/**
 * The click handler is passed straight through; the label comes from MakeHomeSecondButtonLambda.
 */
@androidx.compose.runtime.Composable
private fun siteListButton(visibleViaArg: () -> Unit) {
    OutlinedButton(onClick = visibleViaArg, content = { SiteScreenComposables.MakeHomeSecondButtonLambda(this) })
}

/**
 * The button is disabled for the site flagged isDefaultSite, so its click handler cannot run for
 * that site.
 */
@androidx.compose.runtime.Composable
private fun siteListToggle(
    toggleLink: () -> Unit,
    site: AnalysisState.Site,
) {
    Button(
        onClick = toggleLink,
        enabled = !site.isDefaultSite,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
        content = { SiteScreenComposables.RemoveButtonLambda(this) },
    )
}

/** Non-interactive pill look (theme-safe). */
@Composable
private fun sitePill(text: String) {
    // No click handler is attached, so this only shows text with small padding in the labelSmall
    // style.
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
        style = MaterialTheme.typography.labelSmall,
    )
}

/**
 * Replays a held change with the second argument true. REMOVE goes to removeSavedSiteByKey, and
 * any other action goes to flipActiveSitePreserveHome. For SWITCH on key "k", the call is
 * flipActiveSitePreserveHome("k", true), and its result becomes saveMessage.
 */
private fun applySiteChange(
    action: PendingAction,
    model: AnalysisState,
    siteKey: String,
    switchConfirm: MutableState<Pair<PendingAction, String>?>,
    saveMessage: MutableState<String?>,
) {
    // The prompt is cleared before the model call, so it closes whatever message comes back.
    switchConfirm.value = null
    saveMessage.value =
        if (action == PendingAction.REMOVE) {
            model.removeSavedSiteByKey(siteKey, true)
        } else {
            model.flipActiveSitePreserveHome(siteKey, true)
        }
}

/**
 * Cancelling the prompt drops the held action without calling the model.
 */
private fun clearSiteValue(switchConfirm: MutableState<Pair<PendingAction, String>?>) {
    switchConfirm.value = null
}

/** Starts a climate fetch from a default NASA POWER source. */
private fun resetClimateSettings(analysis: AnalysisState) {
    // Each call builds a new NasaPowerClimateSource and hands it to fetchClimate.
    analysis.fetchClimate(NasaPowerClimateSource())
}

/**
 * While a fetch runs, the label comes from DialogMessages.fetchingYears(10) instead of the fixed
 * text.
 */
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
    // enabled is read from isFetchingClimate on each recomposition, so a second fetch cannot start
    // from this button while one is running.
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
    // Worked values: "42" stores 0.42, "150" is clamped to 1.0 and "-5" to 0.0. The value is
    // written into fractions() at index.
    text.toDoubleOrNull()?.let { analysis.fractions()[index] = (it / 100.0).coerceIn(0.0, 1.0) }
}

/** Supporting text under the time zone field. */
@Composable
private fun timezoneSupportingText(unrecognized: Boolean) {
    // Text only; the caller decides whether the zone is unrecognized.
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
    // The RowScope parameter is not used; only the text is drawn.
    Text(text)
}

@Composable
private fun forecastSourcePickerAnchor(expanded: MutableState<Boolean>, text: String) {
    // A click sets the shared expanded holder through openForecastPicker.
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
 * Stores the chosen id, then closes the picker through the same expanded holder.
 */
private fun selectForecastSource(analysis: AnalysisState, id: String, expanded: MutableState<Boolean>) {
    analysis.setForecastSource(id)
    closeForecastPicker(expanded)
}

/**
 * Builds one menu item per id and label pair. The ids are non-null, so there is no Default entry
 * unless items contains one.
 */
@Composable
private fun forecastSourcePickerList(items: List<Pair<String, String>>, analysis: AnalysisState, expanded: MutableState<Boolean>, scope: ColumnScope) {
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
    // Branches are checked in order: none, then id "stub", then a live source. coverageHours of 72
    // appends " Covers about 72h."; null appends nothing.
    val line = when {
        source.isNone() -> "No forecast: plans ignore cloud, seeing and transparency, " +
            "except near a connected device's reading."
        source.id() == "stub" -> "Using a simulated forecast: no live source is available."
        else -> {
            val hours = source.coverageHours()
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

/**
 * Shares the expanded holder with forecastSourcePickerAnchor.
 */
private fun openForecastPicker(expanded: MutableState<Boolean>) {
    expanded.value = true
}

/**
 * Called after each selection in selectForecastSource.
 */
private fun closeForecastPicker(expanded: MutableState<Boolean>) {
    expanded.value = false
}
