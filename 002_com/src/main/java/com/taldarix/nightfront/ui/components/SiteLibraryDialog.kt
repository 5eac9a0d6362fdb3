/*
 * Shows saved site configurations in a dialog where each row can be renamed inline or deleted.
 * Rows come from the sites list as passed in, and edits go straight to AppPrefs. After each change
 * the caller's onRefresh runs so it can supply an updated list. Only one row can be in edit mode,
 * tracked by activeSiteId, while searchText holds the draft name for that row.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.app.SiteConfig
import com.taldarix.nightfront.app.AppPrefs

/**
 * The sites list is only read here. The function keeps no state beyond the two remembered values
 * below.
 */
@Composable
fun SiteLibraryDialog(
    sites: List<SiteConfig>,
    onRefresh: () -> Unit,
    onUnlinkIfActive: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Null means no row is being edited. Because it holds a single id, pressing Rename on a second
    // row leaves edit mode on the first row without saving it.
    var activeSiteId by remember { mutableStateOf<String?>(null) }
    // Holds the rename draft, not a search query. It is seeded from the site name when Rename is
    // pressed.
    var searchText by remember { mutableStateOf("") }

    // Back presses and outside taps go to onDismiss, the same as the Close button.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                // Close calls only onDismiss. If the caller then removes the dialog, the
                // remembered edit state and draft are dropped.
                Text(text = "Close")
            }
        },
        title = { Text(text = "Saved Sites") },
        text = {
            Column(modifier = Modifier.heightIn(min = 380.dp)) {
                // An empty list shows only this message, and no LazyColumn is built.
                if (sites.isEmpty()) {
                    Text(text = "No saved sites yet.", style = MaterialTheme.typography.bodyMedium)
                } else {
                    LazyColumn {
                        // Rows are keyed by siteId, so row identity follows each site when the
                        // list changes after a refresh. Compose rejects duplicate keys, so siteIds
                        // must be unique within the list.
                        items(sites, key = { it.siteId }) { config ->
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Only the row whose id matches activeSiteId shows the text field
                                // and Save/Cancel. All other rows show the name with
                                // Rename/Delete.
                                if (activeSiteId == config.siteId) {
                                    // Inline rename of the site being edited
                                    OutlinedTextField(
                                        value = searchText,
                                        onValueChange = { searchText = it },
                                        modifier = Modifier.weight(1f),
                                        singleLine = true
                                    )
                                    // Save is disabled while the text is empty or whitespace only,
                                    // so AppPrefs.renameSite never gets blank text from here. Edit
                                    // mode is cleared before onRefresh runs.
                                    TextButton(
                                        onClick = {
                                            AppPrefs.renameSite(config.siteId, searchText)
                                            activeSiteId = null
                                            onRefresh()
                                        },
                                        enabled = searchText.isNotBlank()
                                    ) {
                                        Text(text = "Save")
                                    }
                                    // Makes no AppPrefs call. The buffer keeps its text until
                                    // the next Rename overwrites it.
                                    TextButton(onClick = { activeSiteId = null }) {
                                        Text(text = "Cancel")
                                    }
                                } else {
                                    // ifBlank covers both empty and whitespace-only names. For
                                    // example, a siteName of "   " is shown as "(unnamed site)".
                                    Text(
                                        text = config.siteName.ifBlank { "(unnamed site)" },
                                        modifier = Modifier.weight(1f)
                                    )
                                    // The draft starts as the current name. For an unnamed site,
                                    // the draft is blank, so Save stays disabled until text is
                                    // typed.
                                    TextButton(
                                        onClick = {
                                            activeSiteId = config.siteId
                                            searchText = config.siteName
                                        }
                                    ) {
                                        Text(text = "Rename")
                                    }
                                    // Runs AppPrefs.removeSite first, then onUnlinkIfActive with
                                    // the same id. onRefresh runs last.
                                    TextButton(
                                        onClick = {
                                            AppPrefs.removeSite(config.siteId)
                                            onUnlinkIfActive(config.siteId)
                                            onRefresh()
                                        }
                                    ) {
                                        Text(text = "Delete")
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    )
}
