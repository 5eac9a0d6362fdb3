package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * Read-back of a stacked master's facts: the number of frames combined into it
 * and the summed exposure behind it, read from the written master file.
 */
internal data class MasterStackFacts(
    /** STACKCNT: the number of frames combined into this master. */
    val stackedFrameCount: Int,
    /** LIVETIME (seconds): summed per-frame live exposure behind the master. */
    val livetimeSec: Double,
) {
    internal companion object {

        /**
         * Reads both facts from the written master, or null when either is absent or
         * malformed or the file cannot be read.
         */
        fun readFacts(path: Path): MasterStackFacts? = runCatching {
            when (val header = ImageHeaderReader.readImage(path)) {
                is HeaderResult.Ok -> parseFacts(header.header.keywords)
                is HeaderResult.Failed -> null
            }
        }.getOrNull()

        /** Parses both facts from header keywords; null when either is absent or invalid. */
        fun parseFacts(header: Map<String, String>): MasterStackFacts? {
            // A non-integer count or a count below 1 rejects both facts, so no partial result is
            // returned.
            val stackCount = header["STACKCNT"]?.trim()?.toIntOrNull()?.takeIf { it >= 1 } ?: return null
            // Zero, negative, NaN and infinite livetimes are rejected.
            val livetime = header["LIVETIME"]?.trim()?.toDoubleOrNull()?.takeIf { it.isFinite() && it > 0.0 }
                ?: return null
            return MasterStackFacts(stackedFrameCount = stackCount, livetimeSec = livetime)
        }

        /**
         * Fills the stack facts from the written master when [result] succeeded and has
         * neither set. Returns [result] as-is otherwise, or when the facts cannot be read.
         */
        fun withFacts(
            result: MasterResult,
            readFacts: (Path) -> MasterStackFacts? = ::readFacts,
        ): MasterResult {
            // Facts are filled only when neither is set, so a result that already has one value is
            // never partly overwritten.
            if (!result.ok || result.stackedFrameCount != null || result.livetimeSec != null) return result
            // The injected reader may throw, and any failure leaves the result unchanged.
            val facts = runCatching { readFacts(Path.of(result.output)) }.getOrNull() ?: return result
            return result.copy(
                stackedFrameCount = facts.stackedFrameCount,
                livetimeSec = facts.livetimeSec,
            )
        }
    }
}
