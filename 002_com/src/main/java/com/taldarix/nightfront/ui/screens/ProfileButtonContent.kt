package com.taldarix.nightfront.ui.screens

import androidx.compose.d.at
import androidx.compose.d.g.u
import androidx.compose.e.f.n
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.ui.MoonProfileDraft

class ProfileButtonContent(
    private val listState: n,
    private val profiles: u<MoonProfileDraft>,
    private val index: Int,
    private val selectedIndex: at<Int?>,
) {
    @Composable
    fun content() {
        // Zero padding lets the cross icon fill the button without inset. A new click action is
        // built from the same four values each time this runs.
        TextButton(CloseAndSelectItemAction(listState, profiles, index, selectedIndex), contentPadding = PaddingValues(0.dp), content = ImagingSystemComposables.crossButtonLambda)
    }

}
