package com.taldarix.nightfront.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.notify.DeliveryOutcome
import java.time.Instant

/**
 * The observable notification center: remembered per-channel delivery outcomes,
 * a bounded in-memory failure log, and the Preferences panel's current
 * in-progress / completed validation line.
 *
 * Every mutator serializes its read-modify-write under one private lock, so
 * concurrent completions can never lose an update; state is observable for
 * Compose.
 */
class NotificationCenter {
    /**
     * Each mutator is a read-modify-write of a whole collection, so without this lock two
     * concurrent completions could each read the old value and one update would be lost.
     */
    private val lock = Any()

    /** Latest delivery outcome per channel. */
    var entries: Map<ChannelKind, ChannelDelivery> by mutableStateOf(emptyMap())
        private set

    /** Bounded, in-memory-only record of notification failures. */
    var failures: List<NotificationFailure> by mutableStateOf(emptyList())
        private set

    /** The Preferences panel's current validation line; null = no recent outcome. */
    var current: NotificationEditor.Line? by mutableStateOf(null)
        private set

    /** True while a credential validation is in flight. */
    var paused: Boolean by mutableStateOf(false)
        private set

    /** Records one channel's outcome; a non-success also appends to the failure log. */
    fun record(delivery: ChannelDelivery) = synchronized(lock) {
        // Replaces any earlier outcome for the same channel. A new map is assigned so Compose sees
        // the change.
        entries = entries + (delivery.channel to delivery)
        // Only Delivered stays out of the failure log. Both Unlinked and DeliveryFailure are
        // recorded.
        val error = when (val r = delivery.result) {
            is DeliveryOutcome.Delivered -> null
            is DeliveryOutcome.Unlinked -> r.message
            is DeliveryOutcome.DeliveryFailure -> r.message
        }
        if (error != null) addFailure(
            NotificationFailure(
                channel = delivery.channel,
                step = delivery.stepId,
                message = error,
                at = delivery.at,
            ),
        )
    }

    /** Forgets the remembered outcome for [channel]. */
    fun dismiss(channel: ChannelKind) = synchronized(lock) {
        // Leaves the failure log untouched, so earlier failures for this channel still appear.
        entries = entries - channel
    }

    /** Appends a failure without touching the chips (channel-agnostic errors). */
    fun post(message: String, step: String?, at: Instant, channel: ChannelKind? = null) {
        synchronized(lock) {
            addFailure(NotificationFailure(channel = channel, step = step, message = message, at = at))
        }
    }

    /** Clears the failure log. */
    fun clearFailures() = synchronized(lock) { failures = emptyList() }

    // --- Preferences validation line -----------------------------------------

    /** Marks a validation as in flight and clears the previous line. */
    fun pause() = synchronized(lock) {
        paused = true
        // Clears the previous outcome so a stale line is not shown while the new validation runs.
        current = null
    }

    /** Finishes a validation, publishing its outcome line (null = none). */
    fun begin(idle: NotificationEditor.Line?) = synchronized(lock) {
        // This is the finishing call: it ends the in-flight state whether or not a line is
        // published.
        paused = false
        current = idle
    }

    fun clearCurrent() = synchronized(lock) { current = null }

    /**
     * Does no locking itself, so callers must already hold the lock.
     */
    private fun addFailure(failure: NotificationFailure) {
        // Keeps only the newest entries. For example, a 21st failure drops the oldest, leaving 20.
        failures = (failures + failure).takeLast(MAX_FAILURES)
    }

    companion object {
        /** Bounded so a session that keeps failing stays small. */
        const val MAX_FAILURES = 20
    }
}
