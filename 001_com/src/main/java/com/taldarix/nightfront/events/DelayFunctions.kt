package com.taldarix.nightfront.events

import kotlinx.coroutines.delay

/** Suspends for the given number of milliseconds. */
val delayFunction: suspend (Long) -> Unit = { millis -> delay(millis) }
