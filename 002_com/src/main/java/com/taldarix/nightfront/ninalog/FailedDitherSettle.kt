package com.taldarix.nightfront.ninalog

import java.time.LocalDateTime

/** A dither settle that did not finish: when, and how long it went on. */
data class FailedDitherSettle(val at: LocalDateTime, val settleSec: Double)
