/*
 * Holds composable lambdas that each emit one fixed Text string for the SIMBAD object lookup
 * dialog. The two button labels take a RowScope receiver, while titleLabel and identifierLabel fit
 * plain composable slots.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Title, field label and button labels used by the object lookup dialog.
internal object ComposableSingletonsObjectLookupDialogKt {

    var closeButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Close")
    }

    var titleLabel: @Composable () -> Unit = {
        Text("Object Lookup (SIMBAD)")
    }

    var identifierLabel: @Composable () -> Unit = {
        Text("SIMBAD identifier (NGC 7293, M42, Helix Nebula …)")
    }

    var addToPlanButtonLabel: @Composable RowScope.() -> Unit = {
        Text("+ Add to Plan")
    }
}
