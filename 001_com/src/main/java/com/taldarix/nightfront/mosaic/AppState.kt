package com.taldarix.nightfront.mosaic

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.ui.AnalysisView
import com.taldarix.nightfront.ui.FolderKey
import com.taldarix.nightfront.ui.NavSection
import com.taldarix.nightfront.ui.NavSection2
import com.taldarix.nightfront.ui.PanelKind
import com.taldarix.nightfront.ui.PlanState
import com.taldarix.nightfront.ui.PlanSection
import com.taldarix.nightfront.ui.PlannerTab
import com.taldarix.nightfront.ui.ProjectStatus
import com.taldarix.nightfront.ui.ProjectStatusFilter
import com.taldarix.nightfront.ui.ScheduleStep
import com.taldarix.nightfront.ui.SetupStep

import java.util.UUID

import kotlinx.coroutines.CoroutineScope

/**
 * The application's top-level UI state, each selection held in Compose state.
 */
class AppState(
    val app: ConfigTargets,
    val scope: CoroutineScope,
) {
    /** A random id created for this state. */
    val sessionId: String = UUID.randomUUID().toString()

    /** The selected navigation section. */
    private val siteTabState = mutableStateOf(NavSection2.Site)
    /**
     * Each property reads and writes its private MutableState. Reading it in a composable
     * subscribes to changes, and assigning it triggers recomposition.
     */
    var siteTab: NavSection2
        get() = siteTabState.value
        set(value) { siteTabState.value = value }

    /** The selected planning step. */
    private val stageState = mutableStateOf(ScheduleStep.NightlySetup)
    /**
     * The app opens on NightlySetup, not on the first step, SeasonalSetup.
     */
    var stage: ScheduleStep
        get() = stageState.value
        set(value) { stageState.value = value }

    /** Whether the chart and the chosen plan or the plan editor is shown. */
    private val viewState = mutableStateOf(PanelKind.Plan)
    var view: PanelKind
        get() = viewState.value
        set(value) { viewState.value = value }

    /** The selected settings section. */
    private val settingsSectionState = mutableStateOf(PlanSection.Filters)
    var settingsSection: PlanSection
        get() = settingsSectionState.value
        set(value) { settingsSectionState.value = value }

    /** The selected time range. */
    private val timeRangeState = mutableStateOf(AnalysisView.LastNight)
    var timeRange: AnalysisView
        get() = timeRangeState.value
        set(value) { timeRangeState.value = value }

    /** The selected targets section. */
    private val targetSectionState = mutableStateOf(PlannerTab.Targets)
    var targetSection: PlannerTab
        get() = targetSectionState.value
        set(value) { targetSectionState.value = value }

    /** The selected project section. */
    private val projectSectionState = mutableStateOf(NavSection.Projects)
    var projectSection: NavSection
        get() = projectSectionState.value
        set(value) { projectSectionState.value = value }

    /** The selected rig section. */
    private val rigSectionState = mutableStateOf(SetupStep.Rig)
    var rigSection: SetupStep
        get() = rigSectionState.value
        set(value) { rigSectionState.value = value }

    /** The selected night-count fields, starting from the defaults. */
    private val filterSelectionState = mutableStateOf(ProjectStatusFilter.defaultStatuses())
    /**
     * To change the selection, assign a whole new set. The state only notices assignment, and the
     * exposed type is read-only.
     */
    var filterSelection: Set<ProjectStatus>
        get() = filterSelectionState.value
        set(value) { filterSelectionState.value = value }

    /** The current subject, if any. */
    private val subjectState = mutableStateOf<FolderKey?>(null)
    /**
     * Null means no subject is selected.
     */
    var subject: FolderKey?
        get() = subjectState.value
        set(value) { subjectState.value = value }

    /**
     * A plain val, not Compose state. It is created with this AppState and never replaced, so
     * swapping it cannot trigger recomposition.
     */
    val store: PlanState = PlanState()
}
