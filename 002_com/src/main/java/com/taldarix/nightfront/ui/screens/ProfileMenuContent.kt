package com.taldarix.nightfront.ui.screens

import androidx.compose.d.at
import androidx.compose.d.g.u
import androidx.compose.e.f.n
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.MoonProfileDraft

/**
 * Holds the values that a click hands unchanged to showHorizonPanel, including the shared pending
 * and selection holders.
 */
class ProfileMenuContent(
    private val listState: n,
    private val profile: MoonProfileDraft,
    private val analysisState: AnalysisState,
    private val profiles: u<MoonProfileDraft>,
    private val otherProfile: MoonProfileDraft,
    private val pendingAdjustProfile: at<Pair<MoonProfileDraft?, Int>?>,
    private val pendingProfileName: at<String?>,
    private val selectedIndex: at<Int?>,
) {
    @Composable
    fun content() {
        TextButton(
            {
                // Runs only on click, not during composition. The arguments follow
                // showHorizonPanel's order, not the constructor's: otherProfile comes after
                // selectedIndex, then a fixed false.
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
