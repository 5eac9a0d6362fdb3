package com.taldarix.nightfront.model

import dev.drewhamilton.poko.Poko

/**
 * The camera controls a rig's sensor honours: whether it implements a
 * scheduled offset and a selected readout mode.
 *
 * Persisted on the rig as a list of tokens naming the controls it lacks
 * (`offset`, `readout`). A null or empty list means every control is
 * honoured.
 */
@Poko
class CameraControls(
    /** True when the sensor honours a scheduled offset. */
    val hasOffset: Boolean = true,
    /** True when the sensor honours a selected readout mode. */
    val hasReadoutMode: Boolean = true,
) {
    /**
     * The offset to apply for [requested], or -1 when the sensor does not
     * honour offset.
     */
    public fun applyOffset(requested: Int): Int =
        if (hasOffset) requested else -1

    /**
     * [plan] with the controls this sensor lacks taken out: without offset
     * support its offset is cleared and `offset` joins
     * [TransitDarkSet.none][TransitDarkSet.none]; without readout-mode
     * support its readout mode and readout mode name are cleared.
     * Returns [plan] itself when it is null or every control is honoured.
     */
    public fun tagUnsupported(plan: TransitDarkSet?): TransitDarkSet? {
        if (plan == null || (hasOffset && hasReadoutMode)) return plan
        var result = plan
        if (!hasOffset) result = result.copy(offset = null, none = result.none + "offset")
        if (!hasReadoutMode) result = result.copy(readoutMode = null, readoutModeName = null)
        return result
    }

    public companion object {
        /** The version of this type's stored form, as a flag bit. */
        const val sharedCount: Int = 1
        /** Every control honoured. */
        public val DEFAULT: CameraControls = CameraControls()

        /**
         * Restore from persisted [tokens]: null/empty → [DEFAULT]; otherwise
         * a control is honoured unless its token is present. Tokens are
         * trimmed, and unknown ones are ignored.
         */
        public fun fromTokens(tokens: List<String>?): CameraControls {
            if (tokens.isNullOrEmpty()) return DEFAULT
            val ids = tokens.map { it.trim() }.toSet()
            return CameraControls(hasOffset = "offset" !in ids, hasReadoutMode = "readout" !in ids)
        }

        /**
         * Toggle [token] in [current]: appended when [honoured] is true,
         * otherwise removed; a resulting empty list collapses to null.
         */
        public fun updateToken(current: List<String>?, token: String, honoured: Boolean): List<String>? {
            val base = current.orEmpty().filter { it.trim() != token }
            val resolved = if (honoured) base + token else base
            return resolved.ifEmpty { null }
        }
    }
}
