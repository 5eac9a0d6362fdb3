/*
 * Two composables tie the current AnalysisState config to the saved-site library that AppPrefs
 * stores. SiteLoadDropdown reads the library and calls linkTo on the chosen entry.
 * SiteSaveControls overwrites the linked entry or saves a new one, opens SiteLibraryDialog to
 * rename or delete entries, and reports whether the linked entry still exists or has diverged.
 * Each composable keeps its own remembered copy of the list and reloads it from AppPrefs after
 * each write, or when a menu or dialog opens. Dialog visibility is held in remembered booleans,
 * and each click sets only one of them.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.app.AppPrefs
import com.taldarix.nightfront.app.SiteConfig
import com.taldarix.nightfront.ui.AnalysisState

/**
 * Site-library UI: saved-site picker (load/link), save and save-as-new controls with their dialogs,
 * the manage-sites dialog, and link/divergence status.
 */

// --------------------------------------------------------------------------------------------- Dropdown

/**
 * Saved-site picker button. Selecting a site links this config to it and pushes its values in.
 */
@Composable
fun SiteLoadDropdown(state: AnalysisState, modifier: Modifier = Modifier) {
    // The list is read once, at first composition. The button click reloads it, so sites saved
    // through SiteSaveControls, which keeps a separate copy, appear when the menu opens.
    val sites = remember { mutableStateOf(AppPrefs.loadSites()) }
    val open = remember { mutableStateOf(false) }

    Box(modifier) {
        OutlinedButton(onClick = { sites.value = AppPrefs.loadSites(); open.value = true }) {
            // The linked name is shown only while an id is set. With no link, or with a blank
            // linked name, the button falls back to the default prompt text.
            val label = if (state.linkedSiteId != null) state.linkedSiteName else null
            Text(if (!label.isNullOrBlank()) label else "Load from Sites Library ▾")
        }
        DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
            // An empty library gets a disabled placeholder item, so the open menu is never blank.
            if (sites.value.isEmpty()) {
                DropdownMenuItem(
                    text = { Text("No saved sites yet.") },
                    onClick = {},
                    enabled = false,
                )
            } else {
                // Each entry links the config and copies that site's values in through linkTo. A
                // blank siteName is shown with a placeholder label but can still be picked.
                for (site in sites.value) {
                    DropdownMenuItem(
                        text = { Text(site.siteName.ifBlank { "(unnamed site)" }) },
                        onClick = {
                            state.linkTo(site)
                            open.value = false
                        },
                    )
                }
            }
        }
    }
}

// --------------------------------------------------------------------------------------------- Save controls

/**
 * Save + save-as-new + manage-saved-sites buttons, overwrite/name-this-site dialogs, the manage dialog
 * and link/divergence status text.
 */
@Composable
fun SiteSaveControls(state: AnalysisState, modifier: Modifier = Modifier) {
    // This is independent of the dropdown's list. It is reloaded after every upsert here and
    // through refresh() from the manage dialog.
    val sites = remember { mutableStateOf(AppPrefs.loadSites()) }
    val renameDialogVisible = remember { mutableStateOf(false) }
    val overwriteDialogVisible = remember { mutableStateOf(false) }
    val deleteDialogVisible = remember { mutableStateOf(false) }
    // This holds the name being edited. Every path that opens the naming dialog first reseeds it
    // from state.siteName, so text typed into a cancelled dialog does not carry over.
    val tempSiteNameForRename = remember { mutableStateOf("") }

    // This is passed to SiteLibraryDialog, so renames and deletes made there reload this list and
    // the status text below.
    fun refresh() {
        sites.value = AppPrefs.loadSites()
    }

    // Both values are captured at composition. They feed the overwrite dialog's message and the
    // link-status block.
    val linkedSiteIdForActions = state.linkedSiteId
    val linkedSiteNameForActions = state.linkedSiteName

    // --- Row: Save + Save as new + Manage saved sites -------------------------------------
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
    ) {
        HoverTip("Save to your Sites Library. Overwrites the linked site") {
            // Save depends on whether a link exists. If linked, it asks to confirm an overwrite.
            // If unlinked, there is nothing to overwrite, so it opens the same naming dialog as
            // Save as new.
            Button(onClick = {
                if (state.linkedSiteId != null) {
                    // linked — overwrite dialog
                    overwriteDialogVisible.value = true
                } else {
                    // unlinked — open "name this site" dialog so the operator can assign one
                    tempSiteNameForRename.value = state.siteName
                    renameDialogVisible.value = true
                }
            }) {
                Text("Save")
            }
        }

        OutlinedButton(onClick = {
            tempSiteNameForRename.value = state.siteName
            renameDialogVisible.value = true
        }) {
            Text("Save as new")
        }

        HoverTip("Rename or delete saved sites") {
            TextButton(onClick = {
                sites.value = AppPrefs.loadSites()
                deleteDialogVisible.value = true
            }) {
                Text("Manage sites")
            }
        }
    }

    // --- Overwrite dialog ----------------------------------------------------------------
    if (overwriteDialogVisible.value) {
        // Confirming upserts buildSiteConfig() with its default argument, unlike the new-site
        // paths, which pass null. It then reloads the list, so the status check below compares
        // against the freshly written entry.
        AlertDialog(
            onDismissRequest = { overwriteDialogVisible.value = false },
            title = { Text("Overwrite site") },
            text = {
                Text(
                    "This will overwrite '$linkedSiteNameForActions' in your Sites Library with the current values.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    AppPrefs.upsertSite(state.buildSiteConfig())
                    sites.value = AppPrefs.loadSites()
                    overwriteDialogVisible.value = false
                }) {
                    Text("Overwrite")
                }
            },
            dismissButton = {
                TextButton(onClick = { overwriteDialogVisible.value = false }) {
                    Text("Cancel")
                }
            },
        )
    }

    // --- Name-this-site dialog (save as new) ---------------------------------------------
    if (renameDialogVisible.value) {
        // The confirm action builds a config with buildSiteConfig(null) and replaces its name with
        // the typed text. It writes that config to AppPrefs, then hands it to state.addSite. The
        // button stays disabled for a blank name, so "   " cannot be saved.
        AlertDialog(
            onDismissRequest = { renameDialogVisible.value = false },
            title = { Text("Name this site") },
            text = {
                OutlinedTextField(
                    value = tempSiteNameForRename.value,
                    onValueChange = { tempSiteNameForRename.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Site name") },
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val newConfig =
                            state.buildSiteConfig(null).copy(siteName = tempSiteNameForRename.value)
                        AppPrefs.upsertSite(newConfig)
                        state.addSite(newConfig)
                        sites.value = AppPrefs.loadSites()
                        renameDialogVisible.value = false
                    },
                    enabled = tempSiteNameForRename.value.isNotBlank(),
                ) {
                    Text("Save as new site")
                }
            },
            dismissButton = {
                TextButton(onClick = { renameDialogVisible.value = false }) {
                    Text("Cancel")
                }
            },
        )
    }

    // --- Manage saved sites dialog -------------------------------------------------------
    if (deleteDialogVisible.value) {
        // The arguments are passed by position: the current list, the reload callback, a per-id
        // callback run after a delete, and the dismiss action.
        SiteLibraryDialog(
            sites.value,
            ::refresh,
            { clearLinkIfMatches(state, it) },
            { deleteDialogVisible.value = false },
        )
    }

    // --- Link/divergence status ----------------------------------------------------------
    if (linkedSiteIdForActions != null) {
        // The linked id is looked up in this composable's local list. The result is null when the
        // entry was deleted or the list has not been reloaded since it was added elsewhere.
        val stored = getSiteLibrary(sites).firstOrNull { it.siteId == linkedSiteIdForActions }

        // The null case is checked first because isDivergedFrom needs a non-null stored entry.
        val status = when {
            stored == null ->
                "Linked site '$linkedSiteNameForActions' no longer found in your Sites Library."
            state.isDivergedFrom(stored) ->
                "Linked to '${stored.siteName}' — local values have diverged from the saved site."
            else -> "Linked to '${stored.siteName}'."
        }
        Text(
            status,
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        // With the linked entry gone, two choices are offered. One saves the current values under
        // their existing name without prompting. The other drops the link while keeping the
        // values.
        if (stored == null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
            ) {
                // Save the current values as a fresh library entry and link to it
                TextButton(onClick = {
                    val newConfig = state.buildSiteConfig(null)
                    AppPrefs.upsertSite(newConfig)
                    state.addSite(newConfig)
                    sites.value = AppPrefs.loadSites()
                }) {
                    Text("Save as new site")
                }
                HoverTip("Stop following the saved site; keeps its current values") {
                    TextButton(onClick = {
                        state.unlink()
                    }) {
                        Text("Unlink")
                    }
                }
            }
        } else if (state.isDivergedFrom(stored)) {
            HoverTip("Copy the saved site's values into this config") {
                TextButton(onClick = {
                    state.linkTo(stored)
                }) {
                    Text("Copy")
                }
            }
        }
    }
}

// --------------------------------------------------------------------------------------------- helpers

private fun getSiteLibrary(sites: MutableState<List<SiteConfig>>): List<SiteConfig> = sites.value

/** After deleting a site, unlink if it was the linked site. */
private fun clearLinkIfMatches(state: AnalysisState, siteId: String) {
    // Only a matching id unlinks. Deleting any other site leaves the link alone. Deleting the
    // linked site clears the link, so the status block does not report it as missing.
    if (state.linkedSiteId == siteId) state.unlink()
}
