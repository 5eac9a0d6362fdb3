package com.taldarix.nightfront.ui.common

import androidx.compose.runtime.Composable
import com.taldarix.nightfront.discovery.CatalogLoader
import com.taldarix.nightfront.ui.ScreenState
import com.taldarix.nightfront.ui.components.DiscoveryWindow
import com.taldarix.nightfront.ui.sky.SkyMapBridge

/** A tab's discovery window under the name the main window calls: [DiscoveryWindow]. */
@Composable
fun DiscoveryDialog(tab: ScreenState, repo: CatalogLoader, onDismiss: () -> Unit, frameEntries: SkyMapBridge? = null) =
    DiscoveryWindow(tab, repo, onDismiss, frameEntries)
