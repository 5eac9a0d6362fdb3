package com.taldarix.nightfront.ui.common

import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import com.taldarix.nightfront.mosaic.Workspace
import com.taldarix.nightfront.ui.components.AppSettingsButton

/** The controls beside the tab strip that belong to the whole workspace: this computer's settings. */
@Composable
fun WorkspaceToolbar(workspace: Workspace) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        AppSettingsButton(workspace)
    }
}
