/*
 * Renders one profile entry's compact text button and hands its click to a
 * CloseAndSelectItemAction built from the focus manager, the profile list, this entry's index and
 * the shared selection state.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusManager
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.ui.MoonProfileDraft

class ProfileButtonContent(
    private val listState: FocusManager,
    private val profiles: SnapshotStateList<MoonProfileDraft>,
    private val index: Int,
    private val selectedIndex: MutableState<Int?>,
) {
    @Composable
    fun content() {
        // Zero padding lets the shared cross content alone set the button's size.
        TextButton(CloseAndSelectItemAction(listState, profiles, index, selectedIndex), contentPadding = PaddingValues(0.dp), content = ImagingSystemComposables.crossButtonLambda)
    }

}
