/*
 * Holds one target-editor session: the entry under edit and each form field live in their own
 * Compose state, and every public property reads or writes that state directly, so Compose readers
 * see each change. The constructor takes the display name, else the name, of the entry as the
 * starting name, and a new id from Utils.randomId as the key, unless the caller passes either. The
 * other fields start at fixed defaults and change only through their setters.
 */
package com.taldarix.nightfront.mosaic

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.taldarix.nightfront.app.CountsPose
import com.taldarix.nightfront.app.Utils
import com.taldarix.nightfront.model.CopyStatus
import com.taldarix.nightfront.model.TargetCategory

/**
 * One target-editor session's state: the entry under edit and the form's fields, each held
 * in Compose state.
 */
class TargetEditorState(
    initialEntry: CopyStatus,
    initialName: String = initialEntry.displayName ?: initialEntry.name,
    initialKey: String = Utils.randomId(),
) {
    /** The target under edit. */
    private val entry = mutableStateOf(initialEntry)
    /**
     * Setting a new entry leaves the name and every other field as they were; none of them is
     * reloaded from it.
     */
    var targetEntry: CopyStatus
        get() = entry.value
        set(v) { entry.value = v }

    /** The target's name; defaults to the entry's display name, else its name. */
    private val name = mutableStateOf(initialName)

    /** This session's key. */
    val key: String = initialKey

    private val note: MutableState<String?> = mutableStateOf(null)

    private val locked: MutableState<Boolean> = mutableStateOf(false)

    private val visible: MutableState<Boolean> = mutableStateOf(true)

    /**
     * Form defaults until set: ACTIVE status, 60 minutes and a weight of 0.0.
     */
    private val status: MutableState<TargetCategory> = mutableStateOf(TargetCategory.ACTIVE)
    private val durationMinutes: MutableState<Int> = mutableStateOf(60)
    private val weight: MutableState<Double> = mutableStateOf(0.0)
    /**
     * Null here means no pattern, which is what hasPattern reports.
     */
    private val pattern: MutableState<String?> = mutableStateOf(null)

    /**
     * These five label fields are set independently; only the color one feeds hasColor.
     */
    private val label = mutableStateOf<String?>(null)
    private val color = mutableStateOf<String?>(null)
    private val tag = mutableStateOf<String?>(null)
    private val notes = mutableStateOf<String?>(null)
    private val title = mutableStateOf<String?>(null)

    private val pose: MutableState<CountsPose?> = mutableStateOf(null)
    /**
     * The list itself is exposed, so callers add and remove entries in place; nothing in this
     * class fills it.
     */
    val changes: SnapshotStateList<ExposurePlan> = mutableStateListOf()

    var targetName: String
        get() = name.value
        set(value) { name.value = value }
    /**
     * Worked out on every read from labelColor, so it follows the color with no state of its own.
     */
    val hasColor: Boolean
        get() = labelColor != null
    var targetStatus: TargetCategory
        get() = status.value
        set(value) { status.value = value }
    var durationMin: Int
        get() = durationMinutes.value
        set(value) { durationMinutes.value = value }
    var targetWeight: Double
        get() = weight.value
        set(value) { weight.value = value }
    var targetPattern: String?
        get() = pattern.value
        set(value) { pattern.value = value }
    /**
     * Like hasColor, derived on each read, here from targetPattern.
     */
    val hasPattern: Boolean
        get() = targetPattern != null
    var targetNote: String?
        get() = note.value
        set(value) { note.value = value }
    var targetLocked: Boolean
        get() = locked.value
        set(value) { locked.value = value }
    var targetVisible: Boolean
        get() = visible.value
        set(value) { visible.value = value }
    var labelText: String?
        get() = label.value
        set(value) { label.value = value }
    var labelColor: String?
        get() = color.value
        set(value) { color.value = value }
    var labelTag: String?
        get() = tag.value
        set(value) { tag.value = value }
    var labelNotes: String?
        get() = notes.value
        set(value) { notes.value = value }
    var labelTitle: String?
        get() = title.value
        set(value) { title.value = value }
    var targetPose: CountsPose?
        get() = pose.value
        set(value) { pose.value = value }
}
