/*
 * Wraps any content in a Material card with 12 dp of inner padding, as one section's frame.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A card holding one section of a screen. */
@Composable
fun SectionCard(content: @Composable () -> Unit) {
    Card { Box(Modifier.padding(12.dp)) { content() } }
}
