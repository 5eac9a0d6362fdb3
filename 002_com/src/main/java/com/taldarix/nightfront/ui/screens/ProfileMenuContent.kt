/*
 * Renders a compact text button whose click calls showHorizonPanel with the captured profiles,
 * analysis state and pending-edit states, ending with a false flag. All values are fixed at
 * construction, and the MutableState holders themselves are passed on, not their current values.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusManager
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.MoonProfileDraft

class ProfileMenuContent(
    private val listState: FocusManager,
    private val profile: MoonProfileDraft,
    private val analysisState: AnalysisState,
    private val profiles: SnapshotStateList<MoonProfileDraft>,
    private val otherProfile: MoonProfileDraft,
    private val pendingAdjustProfile: MutableState<Pair<MoonProfileDraft?, Int>?>,
    private val pendingProfileName: MutableState<String?>,
    private val selectedIndex: MutableState<Int?>,
) {
    @Composable
    fun content() {
        // The first argument is the onClick lambda, so showHorizonPanel runs only when the button
        // is pressed and never during composition.
        TextButton(
            {
                // The argument order differs from the constructor: otherProfile comes after
                // selectedIndex and just before the false flag.
                showHorizonPanel(
                    listState,
                    profile,
                    analysisState,
                    profiles,
                    pendingAdjustProfile,
                    pendingProfileName,
                    selectedIndex,
                    otherProfile,
                    false,
                )
            },
            contentPadding = PaddingValues(0.dp),
            content = ImagingSystemComposables.crossIconButtonLambda
        )
    }
}
