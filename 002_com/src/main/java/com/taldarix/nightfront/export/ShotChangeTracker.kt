package com.taldarix.nightfront.export

import kotlinx.serialization.json.JsonElement

/**
 * Tracks the last dark index sent and emits a readout-mode command whenever
 * it changes.
 */
class ShotChangeTracker {

    private var lastDarkIndex: Int? = null
    private var hasSetIndex: Boolean = false
    var forced: Boolean = false
        private set

    fun setForced(value: Boolean) {
        forced = value
    }

    /**
     * Nothing sent yet means not ready. After NO_MATCH was sent, it is ready only when forced and
     * some real index was sent earlier.
     */
    fun isReadyToShoot(): Boolean = when (lastDarkIndex) {
        null -> false
        NO_MATCH -> forced && hasSetIndex
        else -> true
    }

    /**
     * Returns the command for a changed index ([NO_MATCH] when [firmwareDarkIndex]
     * is null), or an empty list when the index is unchanged.
     */
    fun update(
        idSequence: IdSequence,
        deviceId: String,
        firmwareDarkIndex: Int?,
    ): List<JsonElement> {
        val darkIdx = firmwareDarkIndex ?: NO_MATCH
        if (darkIdx == lastDarkIndex) return emptyList()

        lastDarkIndex = darkIdx
        // hasSetIndex is never cleared, so it stays true through later NO_MATCH updates.
        if (darkIdx != NO_MATCH) hasSetIndex = true
        return listOf(
            setReadoutMode(idSequence, deviceId, darkIdx),
        )
    }

    private companion object {
        private const val NO_MATCH = -1
    }
}
