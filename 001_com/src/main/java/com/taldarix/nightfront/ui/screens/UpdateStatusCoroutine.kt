package com.taldarix.nightfront.ui.screens

import androidx.compose.runtime.MutableState
import com.taldarix.nightfront.mosaic.ConfigTargets
import com.taldarix.nightfront.ui.PlanStatus
import com.taldarix.nightfront.ui.planStatusOf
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
        // Statuses other than active or planned keep the previous value.
        when (planStatusOf(config, targetName)) {
            PlanStatus.ACTIVE -> status.value = TargetStatus.Active
            PlanStatus.PLANNED -> status.value = TargetStatus.Planned
            else -> {}
        }
    }
}
