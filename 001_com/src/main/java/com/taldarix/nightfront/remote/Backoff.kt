package com.taldarix.nightfront.remote

import java.time.Duration

/** The wait for [attempt]: five minutes plus one minute per attempt. */
fun delayFor(attempt: Int): Duration = Duration.ofMinutes(5L + attempt)
