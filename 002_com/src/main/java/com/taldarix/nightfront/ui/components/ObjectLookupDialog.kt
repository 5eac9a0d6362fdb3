/*
 * Shows a modal where the user types a name, runs a lookup through the resolver, and sees either a
 * message or the found object with a button to add it. All state lives in AnalysisState. The text
 * field reads query and writes through updateQuery. Both the Enter key and the Search button call
 * search. Each time the dialog composes, it reads resolving, resolveMessage and resolved, and
 * holds no state of its own.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.catalog.SimbadResolver
import com.taldarix.nightfront.model.DeepSkyObject
import com.taldarix.nightfront.ui.AnalysisState

/**
 * Modal that resolves an object name via a [SimbadResolver] and, on a hit, offers to add it
 * to the Active list via [AnalysisState.addActiveTarget]. Pressing Enter in the field also
 * starts the search.
 */
@Composable
fun ObjectLookupDialog(
    state: AnalysisState,
    repo: SimbadResolver,
    onDismiss: () -> Unit,
) {
    // Tapping outside and pressing Close both call onDismiss, and no separate dismiss button is
    // set.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Object lookup (SIMBAD)") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.widthIn(min = 420.dp),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    TextField(
                        value = state.query,
                        onValueChange = { state.updateQuery(it) },
                        label = { Text("Object name") },
                        placeholder = { Text("e.g. M 31, NGC 7293, Sirius") },
                        singleLine = true,
                        modifier = Modifier.weight(1f)
                            .onKeyEvent { event ->
                                if (event.key == Key.Enter && event.type == KeyEventType.KeyDown) {
                                    // Only KeyDown is matched, so one Enter press starts one
                                    // search rather than a second on KeyUp. Returning true
                                    // consumes the event, and the button's enabled check does not
                                    // apply on this path.
                                    state.search(repo); true
                                } else false
                            },
                    )
                    // The button is disabled while a lookup runs or when the query is empty or
                    // only whitespace, so "  " leaves it disabled.
                    Button(
                        onClick = { state.search(repo) },
                        enabled = !state.resolving && state.query.isNotBlank(),
                    ) {
                        // While resolving, a small spinner takes the place of the label inside the
                        // same button.
                        if (state.resolving) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                        } else {
                            Text("Search")
                        }
                    }
                }
                // The property is copied to a local so the null check below can smart-cast it,
                // which a read from another object's property would not allow.
                val msg = state.resolveMessage
                // Nothing here hides the result row, so this message and a resolved object can
                // show together if both are set.
                if (msg != null) Text(
                    msg,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The result row appears only while resolved is non-null.
                state.resolved?.let { obj: DeepSkyObject ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column {
                            // Falls back to displayName when no SIMBAD main id is present.
                            Text(obj.simbadMainId ?: obj.displayName(), style = MaterialTheme.typography.bodyLarge)
                            // With raDeg 10.68470, decDeg 41.26875, no magnitude and sizeArcmin
                            // 190.0, this gives "RA 10.6847°  Dec 41.2688°  <type>  Mag —  Size
                            // 190.0'". The format uses the default locale, so the decimal mark may
                            // be a comma.
                            Text(
                                "RA %.4f°  Dec %.4f°  %s  Mag %s  Size %s".format(
                                    obj.raDeg, obj.decDeg, obj.type,
                                    obj.magnitude?.let { "%.1f".format(it) } ?: "—",
                                    obj.sizeArcmin?.let { "%.1f'".format(it) } ?: "—",
                                ),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        HoverTip("Add it as an Active target") {
                            // Each click passes the object shown now, and repeated clicks call
                            // addActiveTarget again each time.
                            Button(onClick = { state.addActiveTarget(obj) }) {
                                Text("Add to Active list")
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Close") }
        },
    )
}
