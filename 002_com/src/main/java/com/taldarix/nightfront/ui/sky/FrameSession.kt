/*
 * Computes a FrameSnapshot through build on a background context and copies it into Compose state.
 * The two keys decide whether a search runs and whether its outcome is kept. selectTime then acts
 * on the published night span, and reset clears all of it.
 */
package com.taldarix.nightfront.ui.sky

import kotlinx.coroutines.Dispatchers
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.astro.DaylightCalculator
import com.taldarix.nightfront.astro.FramingMoment
import com.taldarix.nightfront.astro.findFramingMoment
import com.taldarix.nightfront.astro.NightSpan
import java.time.LocalDate
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext

/**
 * Holds the framing-analysis state shown by the UI. Callers supply a key; a finished search is
 * published only if its key is still the latest one requested, and selected times are clamped
 * to the night span.
 */
internal class FrameSession {
    /**
     * Key of the published result; a refresh with an equal key does nothing.
     */
    private var currentKey: FrameMomentKey? = null
    /**
     * Newest key being searched; apply clears it, and a finished search whose key no longer
     * matches is dropped.
     */
    private var requestedKey: FrameMomentKey? = null

    var observation by mutableStateOf<FramingMoment?>(null)
        private set
    var timeRange by mutableStateOf<NightSpan?>(null)
        private set
    var selectedDate by mutableStateOf<LocalDate?>(null)
        private set
    var selectedTime by mutableStateOf<Long?>(null)
        private set
    var isLoading by mutableStateOf(false)
        private set

    /**
     * False while no moment is published, otherwise the moment's usedFallbackFloor flag.
     */
    val isObserved: Boolean
        get() = observation?.usedFallbackFloor ?: false

    suspend fun refresh(
        key: FrameMomentKey?,
        context: CoroutineContext = Dispatchers.Default,
    ) {
        if (key == null) {
            reset()
            return
        }
        if (key == currentKey) return
        requestedKey = key
        val snapshot = withContext(context) { build(key) }
        // A newer key may have been requested while this one was computed.
        if (requestedKey == key) apply(key, snapshot)
    }

    fun selectTime(time: Long) {
        // No-op until a result with both a night span and a moment has been applied.
        val bounds = timeRange ?: return
        if (observation == null) return
        // coerceIn throws if sunset exceeds sunrise; with sunset 1000 and sunrise 5000, a time of
        // 6000 becomes 5000.
        selectedTime = time.coerceIn(bounds.sunset, bounds.sunrise)
    }

    fun reset() {
        currentKey = null
        requestedKey = null
        observation = null
        timeRange = null
        selectedDate = null
        selectedTime = null
        isLoading = false
    }

    private fun apply(key: FrameMomentKey, snapshot: FrameSnapshot) {
        currentKey = key
        requestedKey = null
        observation = snapshot.observation
        timeRange = snapshot.timeRange
        selectedDate = key.fromDate
        isLoading = snapshot.observation == null
        selectedTime = snapshot.observation?.epochSec
    }

    companion object {
        /**
         * The night span is computed only when a moment is found, and for that moment's date;
         * otherwise both snapshot fields are null.
         */
        fun build(key: FrameMomentKey): FrameSnapshot {
            val moment = findFramingMoment(
                key.framing.raDeg, key.framing.decDeg, key.location, key.twilightType,
                key.minAltitudeDeg, key.fromDate, key.horizon,
            )
            return FrameSnapshot(moment, moment?.let {
                DaylightCalculator.nightSpan(it.date, key.location, key.twilightType)
            })
        }
    }
}
