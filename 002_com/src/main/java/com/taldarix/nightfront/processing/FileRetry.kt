package com.taldarix.nightfront.processing

import java.nio.file.CopyOption
import java.nio.file.FileSystemException
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale

/**
 * Brief retry of a move or delete that fails with the generic FileSystemException, as happens while the
 * file is still held open elsewhere.
 *
 * Determinism: no jitter; the backoff schedule is a fixed list so every run waits on identical
 * boundaries.
 */
object FileRetry {

  /** Fixed backoff schedule starting at 25 ms. Waiting out the full list takes about 3.6 seconds;
   * a persistent hold surfaces as a failure rather than retrying forever. */
  private val defaultBackoffMs: List<Long> = listOf(25L, 50L, 100L, 200L, 400L, 800L, 1000L, 1000L)

  /**
   * Shared backoff allowance, default 15 s. [tryConsume] fails once the remaining allowance cannot
   * cover the next wait, turning an endless retry into a normal failure. Each waited-out file is
   * recorded via [addWait] so [describeWaits] can name it.
   */
  class RetryBudget(private var remainingMs: Long = 15_000L) {
    private val waits = mutableListOf<Pair<String, Long>>()

    fun tryConsume(ms: Long): Boolean {
      // A wait larger than what remains is refused whole and leaves the allowance untouched, so a
      // later shorter wait can still fit.
      if (ms > remainingMs) return false
      remainingMs -= ms
      return true
    }

    fun addWait(fileName: String, ms: Long) {
      waits.add(fileName to ms)
    }

    /** Non-null only when at least one file had to be waited out on this budget. */
    fun describeWaits(): String? {
      if (waits.isEmpty()) return null
      val total = waits.sumOf { it.second }
      val seconds = total / 1000.0
      val noun = if (waits.size == 1) "file" else "files"
      val names = waits.joinToString(", ") { it.first }
      // Locale.ROOT keeps the decimal point fixed; 1500 ms across all files reads "1.5 s".
      return "Waited out a file hold on ${waits.size} $noun (${"%.1f".format(Locale.ROOT, seconds)} s): $names"
    }
  }

  fun moveWithRetry(
    path: Path,
    target: Path,
    options: Array<CopyOption>,
    budget: RetryBudget,
    backoffMs: List<Long> = defaultBackoffMs,
    onWait: (Long) -> Unit = Thread::sleep,
  ): Path {
    var attempt = 0
    var waitedMs = 0L
    while (true) {
      try {
        val moved = Files.move(path, target, *options)
        // waitedMs is this file's total sleep, e.g. 25 + 50 = 75 ms after two retries.
        if (attempt > 0) budget.addWait(path.fileName.toString(), waitedMs) // report only files that were actually held
        return moved
      } catch (e: FileSystemException) {
        // At most one try plus one per schedule entry; once the list is used up or the budget
        // refuses, the original exception is rethrown.
        if (isRetryable(e) && attempt < backoffMs.size) {
          val wait = backoffMs[attempt]
          // The budget is shared across files: 15 s covers the full 3575 ms schedule about four
          // times.
          if (budget.tryConsume(wait)) {
            waitedMs += wait
            onWait(wait)
            attempt++
            continue
          }
        }
        throw e
      }
    }
  }

  fun deleteWithRetry(
    path: Path,
    budget: RetryBudget,
    backoffMs: List<Long> = defaultBackoffMs,
    onWait: (Long) -> Unit = Thread::sleep,
  ) {
    var attempt = 0
    var waitedMs = 0L
    while (true) {
      try {
        // A file that is already missing counts as deleted, not as a failure to retry.
        Files.deleteIfExists(path)
        if (attempt > 0) budget.addWait(path.fileName.toString(), waitedMs)
        return
      } catch (e: FileSystemException) {
        if (isRetryable(e) && attempt < backoffMs.size) {
          val wait = backoffMs[attempt]
          if (budget.tryConsume(wait)) {
            waitedMs += wait
            onWait(wait)
            attempt++
            continue
          }
        }
        throw e
      }
    }
  }

  /** FileSystemException exactly -- NoSuchFileException and AccessDeniedException are distinct kinds with real causes. */
  fun isRetryable(e: FileSystemException): Boolean = e.javaClass == FileSystemException::class.java
}
