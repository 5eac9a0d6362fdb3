/*
 * Provides one reusable composable that shows a file-browse prompt in default text style.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object MasterPickerMenuSingletons {
    val browseFileHint: @Composable () -> Unit = {
        Text("Browse for a file…")
    }
}
