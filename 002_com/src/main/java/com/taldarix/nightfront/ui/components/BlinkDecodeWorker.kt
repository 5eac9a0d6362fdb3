package com.taldarix.nightfront.ui.components

import com.taldarix.nightfront.processing.PreviewCache
import com.taldarix.nightfront.processing.PreviewLoader
import java.util.concurrent.Executors
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * One decode thread's worth of mutable state: the executor, its dispatcher, the cache it writes, the
 * decoder, and the latency average.
 */
internal class BlinkDecodeWorker(maxBytes: Long) {
  /** ONE daemon thread, so decodes run serially. */
  private val executor =
    Executors.newSingleThreadExecutor { runnable ->
      Thread(runnable, "blink-decode").apply { isDaemon = true }
    }

  val dispatcher = executor.asCoroutineDispatcher()

  /** Preview cache bounded by [maxBytes]. */
  val cache = PreviewCache(maxBytes)

  var decoder: PreviewLoader? = PreviewLoader()
    private set

  /** Running mean of the decode latency samples. */
  var average = 1.0
    private set

  private var sampleCount = 0

  fun addSample(seconds: Double) {
    sampleCount += 1
    // The starting 1.0 is replaced by the first sample, which is divided by 1. For example,
    // samples 2.0 then 4.0 give averages 2.0 then 3.0.
    average += (seconds - average) / sampleCount
  }

  /** Releases the cache, the decoder and the thread. */
  fun close() {
    cache.clear()
    // Nulled so that code reading decoder after close sees no loader.
    decoder = null
    dispatcher.close()
    executor.shutdownNow()
  }
}
