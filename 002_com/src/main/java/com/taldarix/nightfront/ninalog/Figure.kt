package com.taldarix.nightfront.ninalog

/** One headline figure of a night's report: its [label], its [value] and a line under it. */
data class Figure(
    val label: String,
    val value: String,
    val sub: String,
)
