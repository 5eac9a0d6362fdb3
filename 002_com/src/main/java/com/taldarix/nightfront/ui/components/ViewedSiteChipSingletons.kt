/*
 * Keeps one shared content lambda for the manage-sites label, created once.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ViewedSiteChipSingletons {
    val manageSitesLambda: @Composable () -> Unit = {
        Text("Manage sites\u2026")
    }
}
