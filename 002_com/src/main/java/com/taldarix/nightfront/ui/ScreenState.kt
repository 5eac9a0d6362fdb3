package com.taldarix.nightfront.ui

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import java.util.UUID

/**
 * One session's screen: the loaded model, the scope its work runs in, an id for
 * the session, and the navigation selections.
 */
class ScreenState(
    val model: AnalysisState,
    val scope: CoroutineScope,
) {
    /**
     * Generated per instance, so no two screens share an id.
     */
    val sessionId: String = UUID.randomUUID().toString()

    // Compose-managed, not plain vars, so every write is observable through the
    // snapshot system.

    private val sectionState = mutableStateOf(NavSection.Site)
    private val setupState = mutableStateOf(ScheduleStep.NightlySetup)
    private val planState = mutableStateOf(PanelKind.Plan)
    private val filtersState = mutableStateOf(PlanSection.Filters)
    private val lastNightState = mutableStateOf(AnalysisView.LastNight)
    private val targetsState = mutableStateOf(PlannerTab.Targets)
    private val projectsState = mutableStateOf(ProjectsSection.Projects)
    private val rigState = mutableStateOf(SetupStep.Rig)
    /**
     * The status filter starts from the default statuses, not an empty set.
     */
    private val selectionState = mutableStateOf(ProjectStatusFilter.defaultStatuses())
    /**
     * Null means no moon profile is open.
     */
    private val moonProfileState = mutableStateOf<FolderKey?>(null)

    fun getSection(): NavSection = sectionState.value
    fun setSection(value: NavSection) { sectionState.value = value }

    fun getSetup(): ScheduleStep = setupState.value
    fun setSetup(value: ScheduleStep) { setupState.value = value }

    fun getPlan(): PanelKind = planState.value
    fun setPlan(value: PanelKind) { planState.value = value }

    fun getFilters(): PlanSection = filtersState.value
    fun setFilters(value: PlanSection) { filtersState.value = value }

    fun getLastNight(): AnalysisView = lastNightState.value
    fun setLastNight(value: AnalysisView) { lastNightState.value = value }

    fun getTargets(): PlannerTab = targetsState.value
    fun setTargets(value: PlannerTab) { targetsState.value = value }

    fun getProjects(): ProjectsSection = projectsState.value
    fun setProjects(value: ProjectsSection) { projectsState.value = value }

    fun getRig(): SetupStep = rigState.value
    fun setRig(value: SetupStep) { rigState.value = value }

    /** The selected project statuses. */
    fun getSelection(): Set<ProjectStatus> = selectionState.value
    /**
     * Replace the set instead of changing it in place: the snapshot system observes assignments to
     * the state, not changes inside the value.
     */
    fun setSelection(value: Set<ProjectStatus>) { selectionState.value = value }

    /** The folder whose moon profile is open, or null. */
    fun getMoonProfile(): FolderKey? = moonProfileState.value
    fun setMoonProfile(value: FolderKey?) { moonProfileState.value = value }

    /**
     * Each screen gets its own PlanState, created with the screen and not shared.
     */
    val notifier: PlanState = PlanState()
}
