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

@Composable
private fun SitesList(state: AnalysisState, rows: List<AnalysisState.Site>) {
    // The message shown when removing a site fails, and the site (with its warning text)
    // awaiting remove confirmation.
    val removeError = remember(state) { mutableStateOf<String?>(null) }
    // Keyed on state, so all three pending values start empty again whenever a different
    // AnalysisState is passed in.
    val removing = remember(state) { mutableStateOf<Pair<AnalysisState.Site, String>?>(null) }
    // The change a toggle or name click holds back behind the unsaved-plan prompt, with its text.
    val pendingSiteChange = remember(state) { mutableStateOf<Pair<SaveMessages.PendingAction, String>?>(null) }

    // The list is capped at 880dp wide. The dialogs below are outside this Column, so the cap does
    // not constrain them.
    Column(
        modifier = Modifier.widthIn(max = 880.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The primary action sits at the trailing end of the heading row.
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            HeroHeading("Sites")
            // The weighted spacer, not the Start arrangement, pushes the button to the end.
            Spacer(Modifier.weight(1f))
            AddSiteButton(state, "+ Add ▾")
        }
        SitesHeaderRow()
        // The rows keep the order of the list passed in. Each callback captures its own site.
        rows.forEach { site ->
            SiteListRow(
                site = site,
                onToggle = {
                    removeError.value = null
                    val changedChecked = !site.isHome
                    val action = toggledCheckAction(state.planState, changedChecked)
                    if (action == null) {
                        // A null action means nothing needs confirming, so the toggle applies at
                        // once.
                        state.toggleSiteCheck(site)
                    } else {
                        // The check change is not applied here. It waits in pendingSiteChange
                        // until Discard is pressed in the unsaved-plan prompt.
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
        Text(
            text = "Home can't be removed; make another site home first.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // With exactly two sites, warn about the one that is not home.
        if (rows.size == 2) {
            // If neither of the two rows is non-home, no warning is shown.
            rows.firstOrNull { !it.isHome }?.let { last ->
                Text(
                    text = DialogMessages.instance.removingSiteWarning(last.name),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // This holds whatever removeSite returned. Any row action clears it first, so an old
        // failure never outlives the next toggle, remove or select.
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
