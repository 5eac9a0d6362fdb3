package com.taldarix.nightfront.ui

import com.taldarix.nightfront.model.TargetCategory

/** The project list's status filter: which statuses are shown. */
object ProjectStatusFilter {
    /**
     * One read-only set is shared by every caller. toggleStatus returns new sets and never changes
     * it.
     */
    private val defaults = setOf(ProjectStatus.ACTIVE)

    /** The default selection: only Active rows. */
    fun defaultStatuses(): Set<ProjectStatus> = defaults

    /** A target's status; null is an unlinked folder. */
    fun statusOf(target: TargetCategory?): ProjectStatus = when (target) {
        null -> ProjectStatus.UNLINKED
        TargetCategory.ACTIVE -> ProjectStatus.ACTIVE
        TargetCategory.PLANNED -> ProjectStatus.PLANNED
    }

    /** Toggle one status; empty selection is valid. */
    fun toggleStatus(statuses: Set<ProjectStatus>, status: ProjectStatus): Set<ProjectStatus> =
        if (status in statuses) statuses - status else statuses + status

    /**
     * Keeps the list's order. An empty selection returns an empty list.
     */
    fun <T> filterByStatus(
        list: List<T>,
        statuses: Set<ProjectStatus>,
        statusFor: (T) -> ProjectStatus,
    ): List<T> = list.filter { statusFor(it) in statuses }

    /** The chip counts per status: the completed and transits counts come
     *  from the caller as-is; the others are counted from the list. */
    fun <T> countByStatus(
        list: List<T>,
        completed: Int,
        transits: Int,
        statusFor: (T) -> ProjectStatus,
    ): Map<ProjectStatus, Int> {
        // Statuses no row maps to get no key here, hence the fallback to 0 below.
        val live = list.groupingBy(statusFor).eachCount()
        // Every status gets a key. For example, two Active rows and one unlinked row give ACTIVE
        // 2, PLANNED 0, UNLINKED 1.
        return ProjectStatus.entries.associateWith { status ->
            when (status) {
                // The caller's counts replace any rows that statusFor maps to Completed or
                // Transits.
                ProjectStatus.COMPLETED -> completed
                ProjectStatus.TRANSITS -> transits
                else -> live[status] ?: 0
            }
        }
    }
}
