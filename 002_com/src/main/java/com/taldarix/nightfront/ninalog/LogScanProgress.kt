package com.taldarix.nightfront.ninalog

import java.io.FilterInputStream
import java.io.InputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong

/**
 * Maps raw bytes read across a whole set of log files onto a 0-1 progress
 * bar. The total byte count is multiplied by the number of passes over the
 * logs, and reported analysis progress can never move the bar backwards.
 */
class LogScanProgress(
    totalBytes: Long,
    private val expectedPasses: Int = 2,
) {
    /**
     * Floored at 1 so progress never divides by zero. 500 bytes over 2 passes expects 1000 bytes;
     * an empty set expects 1.
     */
    @Volatile private var expectedBytes = maxOf(1L, totalBytes * expectedPasses)
    private val bytesRead = AtomicLong()
    @Volatile private var maxProgress = 0.0
    @Volatile private var cancelled = false

    /** Replaces the expected byte count, again scaled by the number of passes. */
    fun setTotalBytes(totalBytes: Long) {
        expectedBytes = maxOf(1L, totalBytes * expectedPasses)
    }

    /** Aborts the work in progress: every further byte count or progress report throws. */
    fun cancel() { cancelled = true }

    /**
     * Overall progress: the byte reads weigh 80% of the bar and the
     * reported analysis progress the other 20%.
     */
    val progress: Double
        get() = (
            H80 * (bytesRead.get().toDouble() / expectedBytes).coerceIn(0.0, 1.0) +
                H20 * maxProgress
        ).coerceIn(0.0, 1.0)

    /**
     * Receives analysis progress reports and forwards them to the bar,
     * keeping only the highest value seen so far.
     */
    val progressSink: FractionRange = FractionRange { fraction ->
        if (cancelled) throw CancellationException("log analysis cancelled")
        // Reports are clamped first. A NaN fails the comparison and is ignored, so the stored
        // value never decreases.
        val p = fraction.coerceIn(0.0, 1.0)
        if (p > maxProgress) maxProgress = p
    }

    fun addBytesRead(n: Int) {
        if (cancelled) throw CancellationException("log analysis cancelled")
        // Reads return -1 at end of stream, so only positive counts are added. Cancellation is
        // checked first, so the next read throws.
        if (n > 0) bytesRead.addAndGet(n.toLong())
    }

    /** Wraps one source so its opened streams feed the byte counter. */
    fun wrapSource(source: FileStreamSource): FileStreamSource =
        FileStreamSource(source.name, source.size) {
            // Each open is wrapped separately, so a second pass counts its bytes again, as the
            // pass scaling expects.
            val stream = source.opener()
            ProgressInputStream(this, stream)
        }

    private class ProgressInputStream(
        private val owner: LogScanProgress,
        stream: InputStream,
    ) : FilterInputStream(stream) {
        // FilterInputStream's bulk read(byte[]) delegates to the virtually
        // dispatched read(byte[],int,int), so counting here covers it too.
        override fun read(): Int {
            val b = super.read()
            if (b >= 0) owner.addBytesRead(1)
            return b
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            val n = super.read(buffer, offset, length)
            owner.addBytesRead(n)
            return n
        }
    }

    companion object {
        /**
         * The weights sum to 1: half the bytes and half the analysis give 0.8*0.5 + 0.2*0.5 = 0.5.
         */
        private const val H80 = 0.8
        private const val H20 = 0.2
    }
}
