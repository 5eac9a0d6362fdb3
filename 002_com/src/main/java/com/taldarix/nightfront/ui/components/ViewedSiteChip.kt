/*
 * Renders a header chip naming the tab's site, with a dropdown that switches the tab's
 * AnalysisState to another site or opens site management. Each switch goes through
 * model.switchSite, and the returned text does one of two things: it shows as an error beside the
 * chip, or, when it is the unsaved-plan message, it parks the chosen id in failedSession so a
 * ConfirmDialog can retry after the user discards. A background loop reloads the last planned site
 * from the atlas file, and SiteMessages turns that record into an optional note beside the chip.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AssistChip
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.app.SiteEntryConfig
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.LastPlannedSite
import com.taldarix.nightfront.ui.NavSection2
import com.taldarix.nightfront.ui.SaveMessages
import com.taldarix.nightfront.ui.ScreenState
import com.taldarix.nightfront.ui.SiteMessages
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The header chip that says which site this tab plans for, and lets you
 * plan for a different one from its menu.
 *
 * The chip is only worth showing with two sites to choose between; with
 * fewer it is empty and costs no room.
 */
@Composable
fun ViewedSiteChip(tab: ScreenState) {
    val model = tab.model
    val sites = model.sites.orEmpty()
    // Returning before any remember call means a tab with zero or one site keeps no menu, dialog
    // or polling state.
    if (sites.size < 2) return
    var expanded by remember { mutableStateOf(false) }
    // Keyed on tab.scope, so a message left under one scope is dropped when the scope changes;
    // otherwise it stays until the next switch result replaces it.
    var saveMessage by remember(tab.scope) { mutableStateOf<String?>(null) }
    // The site picked while plans could not be saved: switching to it
    // waits for the user to discard them.
    var failedSession by remember(tab.scope) { mutableStateOf<String?>(null) }
    // The dialog shows while an id is parked. Discard clears the id, then retries switchSite with
    // true as its second argument and shows the returned text. Dismissing only drops the pending
    // id.
    failedSession?.let { session ->
        ConfirmDialog(
            title = "Plans not saved",
            message = SaveMessages.saveFailureMessage(model.atlasFile?.name, SaveMessages.Action.SWITCH),
            confirmText = "Discard",
            onConfirm = {
                failedSession = null
                saveMessage = model.switchSite(session, true)
            },
            onDismiss = { failedSession = null },
        )
    }
    var lastPlanned by remember(tab.scope) { mutableStateOf<LastPlannedSite?>(null) }
    val atlasFile = model.atlasFile
    // Re-read the last planned site once a minute.
    LaunchedEffect(tab.scope, atlasFile) {
        // The first load runs at once and then every 60 000 ms. A change of tab.scope or atlasFile
        // cancels this loop and starts a new one against the new file.
        while (true) {
            // The file is read on Dispatchers.IO, and assigning the result updates the note shown
            // beside the chip.
            lastPlanned = withContext(
                Dispatchers.IO,
            ) { LastPlannedSite.loadFrom(atlasFile) }
            delay(60_000)
        }
    }
    val siteConfig = model.siteConfig

    Row(
        modifier = Modifier.padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box {
            HoverTip(
                "The site this tab plans for. Every page follows it: the " +
                    "night, the forecast, the charts.",
            ) {
                AssistChip(
                    onClick = { expanded = true },
                    label = { SiteTitle(siteConfig, model) },
                )
            }
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                Text(
                    "Plan for",
                    Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
                for (entry in sites) {
                    // Entries without an id cannot be passed to switchSite, so they are left out
                    // of the menu.
                    val id = entry.id ?: continue
                    val selected = id == model.viewedSiteId
                    DropdownMenuItem(
                        text = { SiteMenuRow(selected, entry, id, model) },
                        onClick = {
                            val r = model.switchSite(id)
                            // Unsaved plans block the switch until the user discards them.
                            if (r == "The seasonal plan could not be saved here: save it, or discard it first.") {
                                // Only the exact unsaved-plan text takes this branch; the menu
                                // still closes and the dialog above takes over.
                                failedSession = id
                            } else {
                                // Any other result becomes the error note, so a null result clears
                                // an earlier message.
                                saveMessage = r
                            }
                            expanded = false
                        },
                    )
                }
                HorizontalDivider()
                // Navigates the tab to the site section and closes the menu in the same click.
                DropdownMenuItem(
                    text = { Text("Manage sites…") },
                    onClick = {
                        tab.navigate(NavSection2.Site)
                        expanded = false
                    },
                )
                Text(
                    "Plans use each site's time zone: set the rig computer's clock to the zone of the site it is at.",
                    Modifier.padding(horizontal = 12.dp, vertical = 4.dp).widthIn(max = 320.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        // lastPlannedNote weighs the loaded record against the home and viewed ids. A null result
        // shows nothing, and a highlighted note uses the tertiary colour instead of the muted one.
        SiteMessages.lastPlannedNote(lastPlanned, sites, model.homeSiteId, model.viewedSiteId)?.let { note ->
            Text(
                note.text,
                color = if (note.highlighted) {
                    MaterialTheme.colorScheme.tertiary
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                style = MaterialTheme.typography.bodySmall,
            )
        }
        saveMessage?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * One site in the chip's menu: its label, checked when it is the viewed
 * site, and either "Home" or its coordinates beside it.
 */
@Composable
private fun SiteMenuRow(selected: Boolean, entry: SiteEntryConfig, id: String, model: AnalysisState) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text((if (selected) "✓ " else "") + SiteMessages.siteLabel(entry))
        // Home takes precedence over coordinates: the home site shows "Home" even when it has a
        // location, and a non-home site without a location shows no detail.
        val detail = if (id == model.homeSiteId) {
            "Home"
        } else {
            entry.location?.let {
                SiteMessages.formatCoordinates(it.latitude, it.longitude)
            }
        }
        detail?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * The chip's label: the viewed site's label, else the site name, else
 * "Site".
 */
@Composable
private fun SiteTitle(entry: SiteEntryConfig?, model: AnalysisState) {
    // With no site config and a blank siteName such as "  ", ifBlank falls back to "Site", giving
    // "⌖ Site ▾".
    val title = entry?.let { SiteMessages.siteLabel(it) }
        ?: model.siteName.ifBlank { "Site" }
    Text("⌖ $title ▾")
}
