package com.taldarix.nightfront.remote

import java.time.Duration
import java.time.Instant

/**
 * How long collecting a remote run waits for its outputs to become visible on this machine, and
 * how often it looks again; time is read and spent only through [clock] and [sleep].
 */
data class WaitPolicy(
    val maxWait: Duration,
    val pollInterval: Duration,
    val clock: () -> Instant = Instant::now,
    val sleep: (Duration) -> Unit = { Thread.sleep(it.toMillis()) },
) {
    companion object {
        /** Two minutes, looking every two seconds. */
        val DEFAULT = WaitPolicy(Duration.ofMinutes(2), Duration.ofSeconds(2))

        /** A policy of its own for one collector, with the default times. */
        fun fork(): WaitPolicy = DEFAULT.copy()
    }
}
