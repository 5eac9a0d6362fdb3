package com.taldarix.nightfront.ui

import androidx.compose.ui.graphics.Color
import com.taldarix.nightfront.model.ImagingSession
import java.util.WeakHashMap

/** The plan editor's notices on the night it scores plans against. */
object NightNotices {
    /** The config's key when each night was loaded. */
    private val keys = WeakHashMap<ImagingSession, Int>()

    /** A night nothing can be placed on; the editor shows only this. */
    fun blockingNotice(night: ImagingSession?, sessionKey: Int): String? =
        if (night != null && night.targets.isEmpty()) "The last ▶ GA run had no target to plan; nothing can be placed." else null

    /** The config changed since the night was loaded: plans are still scored against that run. */
    fun warningNotice(night: ImagingSession?, sessionKey: Int): String? {
        night ?: return null
        return if (synchronized(keys) { keys.getOrPut(night) { sessionKey } } != sessionKey) {
            "The config changed since the last ▶ GA run; plans are scored against that run until it runs again."
        } else {
            null
        }
    }
}

/** The readout of the targets' priority order. */
object PriorityText {
    fun describe(ranked: Boolean, names: String): String = if (ranked) "Priority: $names" else "All rank equal: $names"
}

/** [highlighted] warnings stand out in red; the rest in [fallback]. */
fun warningColor(warning: String, highlighted: Set<String>, fallback: Color): Color =
    if (warning in highlighted) Color(0xFFE53935) else fallback
