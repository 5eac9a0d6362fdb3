package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.taldarix.nightfront.app.AppPrefs
import com.taldarix.nightfront.app.SiteConfig
import com.taldarix.nightfront.app.SessionConfig
import com.taldarix.nightfront.mosaic.ConfigTargets

/**
 * Saved-site picker: picking a site of the Sites Library links the config to it and copies the
 * site's values into the config's location.
 */
@Composable
fun SiteLocationCard(state: ConfigTargets, modifier: Modifier = Modifier) {
    var open by remember { mutableStateOf(false) }
    // Read again each time the menu opens, so saves made elsewhere show up.
    var sites by remember { mutableStateOf(emptyList<SiteConfig>()) }
    Box(modifier) {
        OutlinedButton(onClick = { sites = AppPrefs.loadSites(); open = true }) {
            val linked = state.session.linkedSiteName.takeIf { state.session.linkedSiteId != null && it.isNotBlank() }
            Text(linked ?: "Load from Sites Library ▾")
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            if (sites.isEmpty()) {
                DropdownMenuItem(text = { Text("No saved sites yet.") }, onClick = {}, enabled = false)
            }
            for (site in sites) {
                DropdownMenuItem(
                    text = { Text(site.siteName.ifBlank { "(unnamed site)" }) },
                    onClick = {
                        state.edit { linkSite(it, site) }
                        open = false
                    },
                )
            }
        }
    }
}

/** [config] linked to [site], with the site's location, time zone, key and climate. */
fun linkSite(config: SessionConfig, site: SiteConfig): SessionConfig = config.copy(
    linkedSiteId = site.id,
    linkedSiteName = site.siteName,
    astrosphericApiKey = site.apiKey ?: config.astrosphericApiKey,
    location = config.location.copy(
        siteName = site.siteName,
        latitude = site.latitude,
        longitude = site.longitude,
        elevationMeters = site.elevationMeters,
        timezoneId = site.timezoneId,
        climateProfile = site.climateProfile ?: config.location.climateProfile,
    ),
)
