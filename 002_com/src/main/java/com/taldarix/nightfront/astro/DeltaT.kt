package com.taldarix.nightfront.astro

import java.time.LocalDate
import java.time.ZoneOffset

internal object DeltaT {
    /** Start date of each step of the table, with the leap-second offset (TAI − UTC, seconds) in force from it. */
    private val deltaTable: List<Pair<LocalDate, Double>> = listOf(
        LocalDate.of(1972, 1, 1) to 10.0,
        LocalDate.of(1972, 7, 1) to 11.0,
        LocalDate.of(1973, 1, 1) to 12.0,
        LocalDate.of(1974, 1, 1) to 13.0,
        LocalDate.of(1975, 1, 1) to 14.0,
        LocalDate.of(1976, 1, 1) to 15.0,
        LocalDate.of(1977, 1, 1) to 16.0,
        LocalDate.of(1978, 1, 1) to 17.0,
        LocalDate.of(1979, 1, 1) to 18.0,
        LocalDate.of(1980, 1, 1) to 19.0,
        LocalDate.of(1981, 7, 1) to 20.0,
        LocalDate.of(1982, 7, 1) to 21.0,
        LocalDate.of(1983, 7, 1) to 22.0,
        LocalDate.of(1985, 7, 1) to 23.0,
        LocalDate.of(1988, 1, 1) to 24.0,
        LocalDate.of(1990, 1, 1) to 25.0,
        LocalDate.of(1991, 1, 1) to 26.0,
        LocalDate.of(1992, 7, 1) to 27.0,
        LocalDate.of(1993, 7, 1) to 28.0,
        LocalDate.of(1994, 7, 1) to 29.0,
        LocalDate.of(1996, 1, 1) to 30.0,
        LocalDate.of(1997, 7, 1) to 31.0,
        LocalDate.of(1999, 1, 1) to 32.0,
        LocalDate.of(2006, 1, 1) to 33.0,
        LocalDate.of(2009, 1, 1) to 34.0,
        LocalDate.of(2012, 7, 1) to 35.0,
        LocalDate.of(2015, 7, 1) to 36.0,
        LocalDate.of(2017, 1, 1) to 37.0,
    )

    /**
     * This array is index-aligned with deltaTable. Both must stay sorted by ascending date for the
     * backward scan in deltaTAt.
     */
    private val epochSeconds: LongArray = deltaTable.map {
        it.first.atStartOfDay().toEpochSecond(ZoneOffset.UTC)
    }.toLongArray()

    /**
     * The table's offset in force at the given Unix timestamp, looked up as a step function; timestamps before the
     * table get its first entry.
     */
    fun deltaTAt(unixSeconds: Double): Double {
        var idx = epochSeconds.size - 1
        // The scan starts at the newest step and moves down. An instant exactly at a step start
        // takes the new value. A NaN timestamp fails every comparison and gets the last entry.
        while (idx > 0 && unixSeconds < epochSeconds[idx]) idx--
        return deltaTable[idx].second
    }

    /** The TT - UTC offset to apply at the given Unix timestamp. */
    fun terrestrialOffset(unixSeconds: Double): Double = deltaTAt(unixSeconds) + 32.184

    /**
     * 2440587.5 is the Julian Date of Unix time 0, so JD 2440588.5 gives 86400.
     */
    fun jdToUnixSeconds(jd: Double): Double = (jd - 2440587.5) * 86400.0

    fun unixSecondsToJd(unixSeconds: Double): Double = unixSeconds / 86400.0 + 2440587.5

    /**
     * Converts a Julian Date (TT) to Unix seconds (UTC).
     *
     * The offset is looked up 69.184 s before the TT instant as an estimate of the UTC instant.
     */
    fun toUtSeconds(jd: Double): Double {
        val unixSeconds = jdToUnixSeconds(jd)
        // 69.184 is the last table entry plus 32.184. It steps back from TT to an approximate UTC
        // instant before the lookup.
        val delta = terrestrialOffset(unixSeconds - 69.184)
        return unixSeconds - delta
    }

    /** Converts a Unix timestamp (UTC) to a Julian Date (TT). */
    fun utSecondsToJd(unixSeconds: Double): Double = unixSecondsToJd(unixSeconds + terrestrialOffset(unixSeconds))
}
