/*
 * Message shown when no forecast is available, held as a stored composable lambda so callers can
 * pass one content instance as a slot. It renders small body text padded by 8 dp.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun noForecastMessage() {
    Text("No forecast — planning without weather", modifier = Modifier.padding(8.dp), style = MaterialTheme.typography.bodySmall)
}
object ForecastScreenComposables {
    val noForecastContent: @Composable (() -> Unit) = { noForecastMessage() }
}
