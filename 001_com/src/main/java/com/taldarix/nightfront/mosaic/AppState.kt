package com.taldarix.nightfront.mosaic

import androidx.compose.runtime.mutableStateOf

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
    private val siteTabState = mutableStateOf(NavSection.Site)
    /**
     * Each property reads and writes its private MutableState. Reading it in a composable
     * subscribes to changes, and assigning it triggers recomposition.
     */
    var siteTab: NavSection
        get() = siteTabState.value
        set(value) { siteTabState.value = value }

    /** The selected planning step. */
    private val stageState = mutableStateOf(PlanningStep.NightlySetup)
    /**
     * The app opens on NightlySetup, not on the first step, SeasonalSetup.
     */
    var stage: PlanningStep
        get() = stageState.value
        set(value) { stageState.value = value }

    /** Whether the chart and the chosen plan or the plan editor is shown. */
    private val viewState = mutableStateOf(AnalysisResult.Plan)
    var view: AnalysisResult
        get() = viewState.value
        set(value) { viewState.value = value }

    /** The selected settings section. */
    private val settingsSectionState = mutableStateOf(SettingsSection.Filters)
    var settingsSection: SettingsSection
        get() = settingsSectionState.value
        set(value) { settingsSectionState.value = value }

    /** The selected time range. */
    private val timeRangeState = mutableStateOf(TimeRange.LastNight)
    var timeRange: TimeRange
        get() = timeRangeState.value
        set(value) { timeRangeState.value = value }

    /** The selected targets section. */
    private val targetSectionState = mutableStateOf(LinkChoice.Targets)
    var targetSection: LinkChoice
        get() = targetSectionState.value
        set(value) { targetSectionState.value = value }

    /** The selected project section. */
    private val projectSectionState = mutableStateOf(ProjectSection.Projects)
    var projectSection: ProjectSection
        get() = projectSectionState.value
        set(value) { projectSectionState.value = value }

    /** The selected rig section. */
    private val rigSectionState = mutableStateOf(RigSection.Rig)
    var rigSection: RigSection
        get() = rigSectionState.value
        set(value) { rigSectionState.value = value }

    /** The selected night-count fields, starting from the defaults. */
    private val filterSelectionState = mutableStateOf(WindowInsetsKey.defaults())
    /**
     * To change the selection, assign a whole new set. The state only notices assignment, and the
     * exposed type is read-only.
     */
    var filterSelection: Set<NightCountField>
        get() = filterSelectionState.value
        set(value) { filterSelectionState.value = value }

    /** The current subject, if any. */
    private val subjectState = mutableStateOf<Subject?>(null)
    /**
     * Null means no subject is selected.
     */
    var subject: Subject?
        get() = subjectState.value
        set(value) { subjectState.value = value }

    /**
     * A plain val, not Compose state. It is created with this AppState and never replaced, so
     * swapping it cannot trigger recomposition.
     */
    val store: ScanState = ScanState()
}
