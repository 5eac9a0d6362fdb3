package com.taldarix.nightfront.app

import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

/** One NightFront GUI at a time, enforced by an OS file lock. */
public class SingleInstanceLock(private val lockPath: Path) {

    public sealed interface LockResult {
        public class Acquired(private val lock: FileLock) : LockResult {
            /** Releases the lock; failures are swallowed so this never throws. */
            public fun release() {
                runCatching { lock.release() }
            }
        }

        public data class Unavailable(public val reason: String) : LockResult

        /** The lock is already held by another holder. */
        public data object HeldElsewhere : LockResult
    }

    private var channel: FileChannel? = null
    private var heldLock: FileLock? = null

    /**
     * Lock conflicts and I/O errors become results; any other exception propagates.
     */
    public fun tryAcquire(): LockResult = synchronized(this) {
        runCatching {
            val next = openChannel()
            // tryLock returns null when another process holds the lock.
            next.tryLock()?.let { LockResult.Acquired(it) } ?: LockResult.HeldElsewhere
        }.getOrElse { error ->
            when (error) {
                is OverlappingFileLockException -> LockResult.HeldElsewhere
                is IOException -> LockResult.Unavailable(
                    "${lockPath.fileName} could not be locked (${error.message ?: error.javaClass.simpleName})",
                )
                else -> throw error
            }
        }
    }

    private fun openChannel(): FileChannel = synchronized(this) {
        // The channel is opened once and kept open, since closing it would release any lock taken
        // through it.
        channel?.let { return it }
        @Suppress("SENSELESS_COMPARISON")
        if (lockPath.parent != null) {
            Files.createDirectories(lockPath.parent)
        }
        val opened = FileChannel.open(
            lockPath,
            StandardOpenOption.CREATE,
            StandardOpenOption.READ,
            StandardOpenOption.WRITE,
        )
        channel = opened
        return opened
    }

    /**
     * Acquire a shared lock on the lock file, retrying every 50 ms.
     *
     * Returns `true` if the shared lock was acquired before [timeoutMs], `false`
     * otherwise.
     */
    public fun waitForSharedLock(timeoutMs: Long = 5_000): Boolean { synchronized(this) {
        // A still-valid shared lock from an earlier call returns true without a new attempt.
        heldLock?.let { if (it.isValid) return true }
        // For example, 5,000 ms gives a deadline 5,000,000,000 ns from now.
        val deadline = System.nanoTime() + timeoutMs * 1_000_000
        while (true) {
            val lock = try {
                // Covers the whole file, with shared = true.
                openChannel().tryLock(0L, Long.MAX_VALUE, true)
            } catch (_: OverlappingFileLockException) {
                // Already locked within this JVM.
                return false
            } catch (error: IOException) {
                System.err.println(
                    "NightFront: ${lockPath.fileName} could not be locked (${error.message ?: error.javaClass.simpleName}).",
                )
                return false
            }
            if (lock != null) {
                // Platforms without shared locks may grant an exclusive one.
                if (!lock.isShared) {
                    // An exclusive lock was granted instead of a shared one; release it
                    // and report failure.
                    runCatching { lock.release() }
                    return false
                }
                heldLock = lock
                return true
            }
            // The check comes after an attempt, so even a zero timeout tries once.
            if (System.nanoTime() > deadline) return false
            // The monitor is held while sleeping, so other calls on this instance wait until this
            // one returns.
            Thread.sleep(50L)
        }
    } }

    public companion object {
        public fun lockFilePath(): Path =
            Path.of(System.getProperty("user.home"), ".config", "nightfront", "gui.lock")

        /**
         * The default lazy is synchronized, so only one default instance is ever created.
         */
        private val lazyInstance: Lazy<SingleInstanceLock> = lazy { SingleInstanceLock(lockFilePath()) }

        /** Shared instance for the default lock file, created on first use. */
        public fun instance(): SingleInstanceLock = lazyInstance.value
    }
}
