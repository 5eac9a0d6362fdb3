package com.taldarix.nightfront.ninalog

import java.io.FilterInputStream
import java.io.InputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong

/**
 * Drives a live progress bar for a log read. The bytes pulled through the streams of [withProgress]
 * are counted against [expectedPasses] reads of the total and carry 0.8 of the overall fraction; the
 * fraction reported through [opener]'s callback carries the remaining 0.2. Thread-safe: the byte
 * counter is lock-free and the flags are volatile, so counted streams and the opener callback may run
 * on any thread.
 *
 * Cancellation is raised on the reading threads, not only recorded: [withProgress]'s streams and
 * [opener]'s callback throw [CancellationException] once [cancel] was called. [cancel] is safe to call
 * from any thread: the only state it touches is a single volatile flag, no lock.
 */
class LogReadProgress(
    totalBytes: Long,
    /** How many times each byte is expected to be read; scales the expected byte total. */
    private val expectedPasses: Int = 2,
) {
    /**
     * coerceAtLeast(1) keeps the divisor in progress nonzero, so a zero or negative total still
     * yields a fraction. For example, 500 bytes with 2 passes expects 1000.
     */
    @Volatile
    private var expectedBytes: Long = (totalBytes * expectedPasses).coerceAtLeast(1)

    /** Replaces the byte total the counted reads are measured against. */
    fun setTotalBytes(totalBytes: Long) {
        // Bytes already counted are kept, so the fraction may jump when the total changes
        // mid-read.
        expectedBytes = (totalBytes * expectedPasses).coerceAtLeast(1)
    }

    private val bytesRead = AtomicLong()

    /** Latest fraction the opener callback reported. Only ever raised. */
    @Volatile
    private var reportedProgress: Double = 0.0

    @Volatile
    private var cancelled = false

    /** Makes the next counted read or opener callback throw [CancellationException]. */
    fun cancel() {
        // The flag only takes effect at the next counted read or opener callback; a read already
        // under way finishes first.
        cancelled = true
    }

    /**
     * Forwards the reported fraction into [reportedProgress], raising [CancellationException] instead
     * once [cancel] has been called.
     */
    val opener: LogStreamOpener =
        LogStreamOpener { fraction ->
            if (cancelled) throw CancellationException("log analysis cancelled")
            // Fractions outside [0, 1] are clamped, so NaN-free out-of-range reports cannot push
            // the bar past its ends.
            val clamped = fraction.coerceIn(0.0, 1.0)
            // Raising instead of overwriting keeps the bar from jumping backward when a lower
            // fraction is reported.
            if (clamped > reportedProgress) reportedProgress = clamped
        }

    /** Overall fraction in [0, 1]. */
    val progress: Double
        get() {
            // Reads beyond the expected total cap at 1. For example, 600 of 1000 bytes gives 0.6;
            // with 0.5 reported, the result is 0.8 * 0.6 + 0.2 * 0.5 = 0.58.
            val parseFraction = (bytesRead.get().toDouble() / expectedBytes).coerceIn(0.0, 1.0)
            return (0.8 * parseFraction + 0.2 * reportedProgress).coerceIn(0.0, 1.0)
        }

    /**
     * Wraps [source] so every read through its stream counts toward [bytesRead]; each opened stream
     * counts on its own.
     */
    fun withProgress(source: LogSource): LogSource = LogSource(source.name, source.label) { ProgressInputStream(this, source.open()) }

    /** Counts [n] read bytes, or throws [CancellationException] once [cancel] was called. */
    fun addBytesRead(n: Int) {
        // Checked even on an end-of-stream read, so cancelling also stops a reader that is just
        // polling for more.
        if (cancelled) throw CancellationException("log analysis cancelled")
        // Stream reads return -1 at end of stream and may return 0, so only positive counts are
        // added.
        if (n > 0) bytesRead.addAndGet(n.toLong())
    }

    /**
     * FilterInputStream.read(ByteArray) delegates to the three-argument read, so it is counted
     * too.
     */
    private class ProgressInputStream(
        private val progress: LogReadProgress,
        stream: InputStream,
    ) : FilterInputStream(stream) {
        override fun read(): Int {
            val byte = super.read()
            // -1 marks end of stream, so only a real byte counts.
            if (byte >= 0) progress.addBytesRead(1)
            return byte
        }

        /**
         * The count is added only after the underlying read, so on cancellation those bytes are
         * already consumed when the exception is thrown.
         */
        override fun read(
            buffer: ByteArray,
            offset: Int,
            length: Int,
        ): Int = super.read(buffer, offset, length).also(progress::addBytesRead)
    }

    companion object
}
