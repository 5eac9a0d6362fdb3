/*
 * Maps a target's stay state, looked up by name through statusOf, onto the two TargetStatus
 * values.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.runtime.MutableState
import com.taldarix.nightfront.mosaic.ConfigTargets
import com.taldarix.nightfront.ui.StayState
import com.taldarix.nightfront.ui.TargetActions.statusOf
import kotlinx.coroutines.CoroutineScope

/**
 * Copies the plan status of the named target into [status].
 */
internal class UpdateStatusCoroutine(
    private val name: String?,
    private val config: ConfigTargets,
    private val status: MutableState<TargetStatus>
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        // A null name returns at once and leaves status untouched.
        val targetName = name ?: return
        // Any state other than ACTIVE or PLANNED also leaves the current value in place.
        when (statusOf(config, targetName)) {
            StayState.ACTIVE -> status.value = TargetStatus.Active
            StayState.PLANNED -> status.value = TargetStatus.Planned
            else -> {}
        }
    }
}
