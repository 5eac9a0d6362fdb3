package com.taldarix.nightfront.ninalog

import java.time.LocalDate

/** Resolves a night's darkness facts for a date. */
interface NightResolver {
    /** The night beginning on [date]. */
    fun findNight(date: LocalDate): NightDarkness?

    /** A readable description of how [date] resolves; defaults to null. */
    fun describeNight(date: LocalDate): String? = null
}
