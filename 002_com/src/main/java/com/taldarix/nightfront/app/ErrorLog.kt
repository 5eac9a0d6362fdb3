package com.taldarix.nightfront.app

import java.io.OutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.time.Instant

/**
 * Captures uncaught exceptions and error-stream output to a persistent log file.
 *
 * [stderr][System.err] is tee'd to `~/.config/nightfront/nightfront-err.log` (still
 * printed to the terminal too), every uncaught exception is appended with a timestamp,
 * and the log is rotated once it grows past 4 MB.
 */
public object ErrorLog {

    /** Set once [start] has run; later calls do nothing. */
    @Volatile
    private var started: Boolean = false

    public val logPath: Path
        get() = Path.of(System.getProperty("user.home"), ".config", "nightfront", "nightfront-err.log")

    /** Idempotent: tees stderr, installs the uncaught-exception handler, and rotates the log. */
    public @Synchronized fun start(version: String) {
        if (started) return
        // Set before the work below, so a failure inside it still leaves start done and later
        // calls never retry.
        started = true
        runCatching {
            val path = logPath
            Files.createDirectories(path.parent)
            // Rotation is checked only here, before the banner, so the log can grow past the limit
            // until the next start.
            rotateIfLarge(path)
            append(path, "\n=== NightFront $version started ${Instant.now()} ===\n")
            // The real stderr is captured before replacing it, so the tee writes to the terminal
            // and not back into itself.
            val original = System.err
            System.setErr(PrintStream(TeeOutputStream(original, path), true, Charsets.UTF_8))
            // The previous handler is captured first so it still runs after the log entry.
            val chained = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, error ->
                onUncaught(path, chained, thread, error)
            }
        }
    }

    private fun rotateIfLarge(path: Path) = runCatching {
        if (Files.exists(path) && Files.size(path) > MaxSizeBytes) {
            // For example, nightfront-err.log moves to nightfront-err.log.1, replacing any earlier
            // copy, so only one old log is kept.
            val rotated = path.resolveSibling(path.fileName.toString() + ".1")
            Files.move(path, rotated, StandardCopyOption.REPLACE_EXISTING)
        }
    }.let {}

    private fun append(path: Path, text: String) = runCatching {
        Files.writeString(path, text, Charsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND)
    }.let {}

    private fun onUncaught(path: Path, chained: Thread.UncaughtExceptionHandler?, thread: Thread, error: Throwable) {
        runCatching {
            append(path, "\n--- uncaught on ${thread.name} at ${Instant.now()} ---\n${error.stackTraceToString()}")
        }
        // Hand over to the previously installed handler; a failure there is swallowed.
        runCatching { chained?.uncaughtException(thread, error) }
    }

    /** Writes to the real stderr and appends to the log file. */
    private class TeeOutputStream(
        private val primary: PrintStream,
        private val file: Path,
    ) : OutputStream() {
        override fun write(b: Int) {
            primary.write(b)
            // Each byte reopens the file; file errors are swallowed so writing to stderr never
            // throws here.
            runCatching { Files.write(file, byteArrayOf(b.toByte()), StandardOpenOption.CREATE, StandardOpenOption.APPEND) }
        }

        override fun write(bytes: ByteArray, off: Int, len: Int) {
            primary.write(bytes, off, len)
            runCatching {
                // Only the range that was written is copied, because Files.write writes the whole
                // array.
                Files.write(file, bytes.copyOfRange(off, off + len), StandardOpenOption.CREATE, StandardOpenOption.APPEND)
            }
        }

        override fun flush() = primary.flush()
    }

    /**
     * 4 * 1024 * 1024 = 4,194,304 bytes.
     */
    private const val MaxSizeBytes: Long = 4L * 1024 * 1024
}
