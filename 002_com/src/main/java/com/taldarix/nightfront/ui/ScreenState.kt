package com.taldarix.nightfront.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import com.taldarix.nightfront.mosaic.TargetFocus
import java.util.UUID

/** The name the pages and components call a session's [ScreenState] by. */
typealias Tab = ScreenState

/**
 * One session's screen: the loaded model, the scope its work runs in, an id for
 * the session, and the navigation selections.
 */
class ScreenState(
    val model: AnalysisState,
    val scope: CoroutineScope,
) {
    /** The seasonal plan of the session's config, as the seasonal screens read it. */
    val state: SeasonalPlanState get() = model.seasonal

    /**
     * Generated per instance, so no two screens share an id.
     */
    val sessionId: String = UUID.randomUUID().toString()

    // Compose-managed, not plain vars, so every write is observable through the
    // snapshot system.

    var section by mutableStateOf(NavSection2.Site)
    var setup by mutableStateOf(ScheduleStep.NightlySetup)
    var plan by mutableStateOf(PanelKind.Plan)
    var filters by mutableStateOf(PlanSection.Filters)
    var lastNight by mutableStateOf(AnalysisView.LastNight)
    var targets by mutableStateOf(PlannerTab.Targets)
    var projects by mutableStateOf(NavSection.Projects)
    var rig by mutableStateOf(SetupStep.Rig)
    /**
     * The selected project statuses; they start from the default statuses, not an empty set.
     * Replace the set instead of changing it in place: the snapshot system observes assignments to
     * the state, not changes inside the value.
     */
    var selection by mutableStateOf(ProjectStatusFilter.defaultStatuses())
    /** The folder whose moon profile is open; null means none is. */
    var moonProfile by mutableStateOf<FolderKey?>(null)

    /**
     * Each screen gets its own PlanState, created with the screen and not shared.
     */
    val notifier: PlanState = PlanState()

    /** The target the Targets screen should bring into view; cleared once it has. */
    var targetFocus by mutableStateOf<TargetFocus?>(null)

    /** Whether the discovery dialog of this tab is open. */
    val discoveryDialog = DialogState()

    class DialogState {
        var visible by mutableStateOf(false)
    }
}

/** Open the overhead settings (Imaging System → Overheads). */
fun openOverheadSettings(screen: ScreenState) {
    screen.filters = PlanSection.Overheads
    screen.section = NavSection2.ImagingSystem
}
