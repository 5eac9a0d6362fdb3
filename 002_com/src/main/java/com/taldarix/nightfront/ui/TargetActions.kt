package com.taldarix.nightfront.ui

import com.taldarix.nightfront.planning.ObservationPlan as TargetReference

/** The target actions that the sky map, the schedule and the Targets page call. */
object TargetActions {

/** Distinct display names of [bookings], preferring the check-out name
 *  over the plain name. */
private fun namesOf(state: AnalysisState, bookings: List<BookingForm>): List<String> =
    bookings.map { it.checkOut ?: it.name }.distinct()

/** Opens the imaged project named [targetName] in Processing. */
fun selectProject(screen: ScreenState, targetName: String): Boolean {
    // Returns false before any screen state is written, so a failed lookup leaves navigation
    // untouched.
    val project = screen.model.catalog.projectNamed(targetName) ?: return false
    // The project's status is added to the selection, and statuses already selected are kept.
    screen.selection = ListUtils.withElement(screen.selection, screen.model.catalog.statusOf(project))
    screen.projects = NavSection.Projects
    screen.moonProfile = FolderKey.Project(project.folder.path.toString())
    screen.section = NavSection2.Processing
    return true
}

/** The completed target whose display name is [targetName], or null. */
fun findTargetByName(state: AnalysisState, targetName: String): CatalogEntry.Completed? =
    state.catalog.completedTargets.firstOrNull { displayNameOf(state, it.contact) == targetName }

/** Opens the completed target named [objectNameLabel] as a project in
 *  Processing. */
fun completeTarget(screen: ScreenState, objectNameLabel: String): Boolean {
    // Matches by display name. When several completed targets share a display name, the first one
    // is opened.
    val key = findTargetByName(screen.model, objectNameLabel) ?: return false
    // COMPLETED is always added here, unlike selectProject, which adds the status the catalog
    // reports.
    screen.selection = ListUtils.withElement(screen.selection, ProjectStatus.COMPLETED)
    screen.projects = NavSection.Projects
    screen.moonProfile = FolderKey.Project(key.folderPath.toString())
    screen.section = NavSection2.Processing
    return true
}

/** Open the overheads list (Analysis → Overheads). */
fun openOverheads(screen: ScreenState) {
    screen.lastNight = AnalysisView.Overheads
    screen.section = NavSection2.Analysis
}

/** Open the moon-profiles list (Imaging System → Moon Profiles). */
fun openMoonProfiles(screen: ScreenState) {
    screen.filters = PlanSection.MoonProfiles
    screen.section = NavSection2.ImagingSystem
}

/** True when [targetName] is active, planned or completed. */
fun hasTarget(state: AnalysisState, targetName: String): Boolean =
    statusOf(state, targetName) != null

/** Move to the Targets section focused on one target. */
fun selectTarget(screen: ScreenState, targetName: String): Boolean {
    // hasTarget compares against display names (check-out name, else name), so targetName must be
    // a display name, not a contact.
    if (!hasTarget(screen.model, targetName)) return false
    screen.targets = PlannerTab.Targets
    screen.moonProfile = FolderKey.Target(targetName)
    screen.section = NavSection2.Targets
    return true
}

/**
 * Resolves the reference to a label and focuses that target. Returns false when no label exists or
 * the label is not a known target.
 */
fun selectByReference(screen: ScreenState, reference: TargetReference): Boolean {
    val label = labelFor(screen.model, reference) ?: return false
    return selectTarget(screen, label)
}

/** All active, planned and completed target names. */
fun allTargetNames(state: AnalysisState): Set<String> =
    (namesOf(state, state.activeBookings(state.activeNames)) +
        namesOf(state, state.plannedBookings(state.plannedNames)) +
        namesOf(state, state.completedBookings)).toSet()

/** Status of [contact] across the active, planned and completed
 *  bookings. */
fun statusOf(state: AnalysisState, contact: String): StayState? =
    ListUtils.statusOf(
        contact = contact,
        activeContacts = namesOf(state, state.activeBookings(state.activeNames)),
        plannedContacts = namesOf(state, state.plannedBookings(state.plannedNames)),
        completedContacts = namesOf(state, state.completedBookings),
    )

/** Display name of the booking whose contact is [targetName], or null. */
fun displayNameOf(state: AnalysisState, targetName: String?): String? =
    targetName?.let { key -> state.bookings().firstOrNull { it.contact == key }?.let { it.checkOut ?: it.name } }

/** Move to the Targets section focused on the target of a completed
 *  catalog entry. */
fun selectTarget(screen: ScreenState, entry: CatalogEntry.Completed): Boolean {
    // The entry holds a contact, but selectTarget expects a display name, so it is converted
    // first. Returns false when no booking has that contact.
    val name = displayNameOf(screen.model, entry.contact) ?: return false
    return selectTarget(screen, name)
}

/** Alternate name of the booking whose contact is [contact], falling back
 *  to its plain name; null when there is no such booking. */
fun alternateNameOf(state: AnalysisState, contact: String?): String? =
    contact?.let { key -> state.bookings().firstOrNull { it.contact == key }?.let { it.email ?: it.name } }
}
