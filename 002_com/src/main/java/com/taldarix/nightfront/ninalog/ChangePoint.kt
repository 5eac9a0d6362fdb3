package com.taldarix.nightfront.ninalog

import java.time.Instant

/**
 * One session change point — an apply, config edit, NINA setting change or
 * marker — drawn as a divider in the views it [affects].
 */
data class ChangePoint(
    /** event time of the change */
    val at: java.time.Instant,
    val kind: ChangeKind,
    /** config changes: the field name; NINA setting changes: the setting key */
    val subject: String?,
    val from: String?,
    val to: String?,
    /** markers only: the comment text, null for a bare era start */
    private val note: String?,
    /** which views should draw this marker */
    val affects: Set<OverheadAction>,
) {
    /** One line describing the change. */
    val describe: String
        get() = when (kind) {
            // A missing from or to value prints as a dash, so every line keeps the arrow form.
            ChangeKind.APPLY -> "Applied: $subject ${from ?: "—"} → ${to ?: "—"}"
            ChangeKind.CONFIG_EDIT -> "Edited: $subject ${from ?: "—"} → ${to ?: "—"}"
            // A NINA setting line has no verb prefix and starts with the key's label instead.
            ChangeKind.NINA_SETTING -> "${NinaSettingsKeys.label(subject ?: "")} ${from ?: "—"} → ${to ?: "—"}"
            // A marker without a note reads just "New era"; with one, the note follows after a
            // colon.
            ChangeKind.MARKER -> "New era" + (note?.let { ": $it" } ?: "")
        }
}
