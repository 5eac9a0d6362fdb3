package com.taldarix.nightfront.ui.sky

import java.util.Locale
import kotlin.math.ceil

internal class FrameTimer(
    private val emit: (String) -> Unit,
    private val renderApi: () -> String?,
) {
    private val frameIntervals = mutableListOf<Double>()
    private val stageTotals = mutableMapOf<String, Long>()
    private var frameCount = 0
    private var lastFrameNanos = -1L
    private var firstFrameNanos = -1L
    private var lastApiName: String? = null

    /**
     * Records one frame's timestamp. Once a second has passed since the first
     * frame of the current window, a summary is emitted and a new window
     * starts. Gaps of 250 ms or more are not counted as frame intervals.
     */
    @Synchronized
    fun recordFrame(nanos: Long) {
        // Reports before counting this frame, so this frame opens the next window.
        if (firstFrameNanos >= 0 && nanos - firstFrameNanos >= 1_000_000_000L) {
            report(nanos)
        }
        // report() resets this to -1, so the frame after a report becomes the new window start.
        if (firstFrameNanos < 0) firstFrameNanos = nanos
        // lastFrameNanos survives report(), so the gap across a window boundary is counted in the
        // new window.
        if (lastFrameNanos >= 0 && nanos - lastFrameNanos < 250_000_000L) {
            frameIntervals.add((nanos - lastFrameNanos) / 1_000_000.0)
        }
        lastFrameNanos = nanos
        frameCount++
    }

    /** @Synchronized alongside recordFrame: the merge here and the clear in
     *  report() must never interleave. */
    @Synchronized
    fun recordStage(
        name: String,
        nanoseconds: Long,
    ) {
        stageTotals.merge(name, nanoseconds, Long::plus)
    }

    private fun report(now: Long) {
        if (frameCount > 0) {
            // A throwing renderApi counts as null. The API line is emitted only on change, so a
            // null on the first report emits nothing.
            val apiName = runCatching(renderApi).getOrNull()
            if (apiName != lastApiName) {
                lastApiName = apiName
                emit(FrameTimingLog.describeRenderApi(apiName))
            }
            val stageSummary =
                stageTotals.entries.joinToString(", ") {
                    "%s %.2f".format(Locale.US, it.key, it.value / 1_000_000.0 / frameCount)
                }
            val intervalSummary =
                if (frameIntervals.isEmpty()) {
                    "n/a"
                } else {
                    val sorted = frameIntervals.sorted()
                    // Nearest-rank p95: 20 intervals give index ceil(19)-1 = 18, and 1 interval
                    // gives index 0.
                    val p95 = sorted[(ceil(0.95 * sorted.size).toInt() - 1).coerceIn(0, sorted.size - 1)]
                    "mean %.1f p95 %.1f worst %.1f".format(Locale.US, sorted.average(), p95, sorted.last())
                }
            emit(
                "sky frames: %d in %.2f s; interval ms: %s; stage ms/frame: %s".format(
                    Locale.US,
                    frameCount,
                    (now - firstFrameNanos) / 1_000_000_000.0,
                    intervalSummary,
                    stageSummary.ifEmpty { "none" },
                ),
            )
        }
        // Reset even when no frames were counted, dropping any stage totals recorded alone.
        frameIntervals.clear()
        stageTotals.clear()
        frameCount = 0
        firstFrameNanos = -1L
    }
}
