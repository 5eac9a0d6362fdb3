package com.taldarix.nightfront.ui

import androidx.compose.runtime.mutableStateOf
import com.taldarix.nightfront.notify.RunStatus

/**
 * One calibration group's scoreboard state, with its text, project rows,
 * enabled and running flags held as observable Compose state.
 */
class CalibrationGroup(
    val title: String,
    val total: Int,
    private val skippedTransitHosts: Int = 0,
    /** Whether this group is calibrated locally. */
    val isLocal: Boolean = false,
) {
    /**
     * Held in Compose state so setting summaryText recomposes whatever reads it.
     */
    private val summaryTextState = mutableStateOf("$title…")

    /** Scoreboard text, "$title…" at first. */
    var summaryText: String
        get() = summaryTextState.value
        set(value) { summaryTextState.value = value }

    private val groupsState = mutableStateOf<List<BatchProjectResult>>(emptyList())
    /** Per-project rows, empty at first. */
    var groups: List<BatchProjectResult>
        get() = groupsState.value
        set(value) { groupsState.value = value }

    private val enabledState = mutableStateOf(true)
    /** Whether the group is enabled; true at first. */
    var isEnabled: Boolean
        get() = enabledState.value
        set(value) { enabledState.value = value }

    /**
     * Plain volatile field, not Compose state: writes are visible across threads but do not
     * trigger recomposition, unlike the state-backed properties.
     */
    @Volatile
    var isDismissed = false

    private val runningState = mutableStateOf(false)
    /** Whether the group is running; false at first. */
    var isRunning: Boolean
        get() = runningState.value
        set(value) { runningState.value = value }

    /**
     * Also volatile and not observed by Compose, like isDismissed.
     */
    @Volatile
    var isFlagged = false

    @Volatile
    var isPinned = false

    /** [text] plus the "N transit host(s) skipped" note when hosts were skipped. */
    fun titleWithSkipped(text: String): String =
        if (skippedTransitHosts <= 0) text else "$text; ${skippedMessage(skippedTransitHosts)}"

    /**
     * The gate is off AND either this group is dismissed, or a project of it
     * has not run cleanly (not run, failed or partial).
     */
    fun hasPendingItems(): Boolean =
        !isEnabled && (isDismissed || groups.any {
            // With no project rows any() is false, so only isDismissed can make the group pending.
            !(it.ran && it.outcome != RunStatus.FAILED && it.outcome != RunStatus.PARTIAL)
        })

    /** The gate is off and nothing is pending. */
    fun isReady(): Boolean = !isEnabled && !hasPendingItems()
}
