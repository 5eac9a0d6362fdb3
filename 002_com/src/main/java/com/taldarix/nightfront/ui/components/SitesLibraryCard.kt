package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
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
import com.taldarix.nightfront.app.AppPrefs
import com.taldarix.nightfront.mosaic.ConfigTargets

/**
 * The Sites Library: the saved sites, each with "Make home" and "Remove" (not for the home site),
 * read again when the config's link changes (SiteSaveControls saves and links).
 */
@Composable
fun SitesLibraryCard(state: ConfigTargets) {
    var sites by remember(state.linkedSiteId, state.linkedSiteName) { mutableStateOf(AppPrefs.loadSites()) }
    val home = state.session.homeSiteId
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        for (site in sites) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "${site.siteName.ifBlank { "(unnamed site)" }}  %.4f°, %.4f°".format(site.latitude, site.longitude) +
                        if (site.id == home) "  (home)" else "",
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = { state.edit { it.copy(homeSiteId = site.id) } }, enabled = site.id != home) {
                    Text("Make home")
                }
                TextButton(
                    onClick = {
                        AppPrefs.removeSite(site.id)
                        sites = AppPrefs.loadSites()
                    },
                    enabled = site.id != home,
                ) { Text("Remove") }
            }
        }
        Text(
            "Home can't be removed; make another site home first.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
