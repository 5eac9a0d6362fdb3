package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button label used by the NINA logs folder row.
internal object ComposableSingletonsNinaLogsFolderRowKt {

    /**
     * The RowScope receiver lets this be passed straight as a Button's content.
     */
    var rescanButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Rescan logs")
    }
}
