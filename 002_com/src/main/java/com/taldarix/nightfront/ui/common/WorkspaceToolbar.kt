package com.taldarix.nightfront.ui.common

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import com.taldarix.nightfront.mosaic.Workspace
import com.taldarix.nightfront.ui.MoveBundleController
import com.taldarix.nightfront.ui.components.AppSettingsButton
import com.taldarix.nightfront.ui.components.MoveDialog

/** The controls beside the tab strip that belong to the whole workspace: this computer's settings and the move to another one. */
@Composable
fun WorkspaceToolbar(workspace: Workspace) {
    val scope = rememberCoroutineScope()
    val move = remember(workspace) { MoveBundleController(scope, workspace) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        AppSettingsButton(workspace)
        TextButton(onClick = move::showChooser) { Text("Move to another computer…") }
    }
    MoveDialog(move)
}
