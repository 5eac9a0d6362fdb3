/*
 * Grouping happens in two passes. When rotator splitting is on, the first pass builds a list of
 * representative rotator angles for each night. The second pass keys every master by its night and
 * the representative angle it is near. The resulting groups are sorted newest night first, with
 * rotation breaking ties. Inside each group, masters are split again by the text that describe
 * returns, so that label text alone decides which masters share a subgroup. groupBySettings skips
 * the night and rotator levels entirely.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.FrameKind
import com.taldarix.nightfront.processing.FrameMath
import com.taldarix.nightfront.processing.ResolvedMaster
import java.time.LocalDate

/**
 * Groups resolved master calibration frames by night and rotator angle, then
 * by calibration settings.
 *
 * Rotator angles of the same night that lie near each other are merged into
 * one group. Nights are listed newest first; groups of the same night are
 * ordered by rotator angle.
 */
object NightGrouper {

    /**
     * The display name for a master: the trimmed header object text, or the
     * filter when that text is missing or blank.
     */
    fun displayName(master: ResolvedMaster): String {
        // When objectName is null, the safe call yields null, so the null, empty and blank cases
        // all fall back to the filter, or to "?" when the filter is also missing.
        val text = master.header.objectName?.trim()
        return if (text.isNullOrEmpty()) master.filter ?: "?" else text
    }

    /**
     * Human-readable calibration-settings label for a single master frame.
     */
    fun describe(
        master: ResolvedMaster,
        includeOffset: Boolean,
        includeReadoutMode: Boolean,
    ): String {
        val builder = StringBuilder()
        // Only flat and dark-flat labels start with the display name, so these frames split by
        // object text or filter, while other frame kinds do not.
        if (master.frameType == FrameKind.FLAT || master.frameType == FrameKind.DARKFLAT) {
            builder.append(displayName(master)).append("  ")
        }
        builder.append("G${master.gain ?: "?"}  ")
        if (includeOffset) {
            builder.append("O${master.offset ?: "?"}  ")
        }
        if (includeReadoutMode) {
            builder.append("RM ${master.readoutModeName ?: "?"}  ")
        }
        // Temperature is left out for FLAT frames, so flats that differ only in temperature share
        // one label and one subgroup.
        if (master.frameType != FrameKind.FLAT) {
            builder.append(if (master.tempC != null) "${master.tempC}°C  " else "?°C  ")
        }
        builder.append(master.binning ?: "?x?")
        return builder.toString().trim()
    }

    fun groupByNight(
        masters: List<ResolvedMaster>,
        splitByRotator: Boolean,
        nightOf: (ResolvedMaster) -> LocalDate?,
        includeOffset: Boolean,
        includeReadoutMode: Boolean,
    ): List<MasterGroup> {
        // Per night, the distinct rotator angles; angles near an earlier one are dropped.
        val rotationsByNight = HashMap<LocalDate?, MutableList<Double>>()
        // When splitting is off, the map stays empty and nearestRotation returns null, which
        // leaves exactly one group per night.
        if (splitByRotator) {
            for ((date, nightMasters) in masters.groupBy(nightOf)) {
                // getOrPut creates an entry even for a night whose masters have no rotator angle.
                val rotations = rotationsByNight.getOrPut(date) { mutableListOf() }
                // Sorting ascending makes the lowest angle of a cluster the one kept. For example,
                // if isNear holds for 10.0 and 10.3, then the angles 10.3, 90.0 and 10.0 reduce to
                // [10.0, 90.0].
                for (rot in nightMasters.mapNotNull { it.rotatorDeg }.sorted()) {
                    if (rotations.none { FrameMath.isNear(it, rot) }) {
                        rotations.add(rot)
                    }
                }
            }
        }

        val grouped = masters.groupBy {
            // TopKey is a data class, so masters whose night and snapped angle are equal fall into
            // the same group.
            TopKey(nightOf(it), nearestRotation(splitByRotator, rotationsByNight, it.rotatorDeg, nightOf(it)))
        }

        // The night is compared first and the rotation only on ties, so a single night's groups
        // end up next to each other.
        return grouped.entries
            .sortedWith(RotationTieComparator(NightDateComparator()))
            .map { (key, value) ->
                val date = key.night
                val dateText = date?.toString() ?: "date unknown"
                val rotation = key.rotation
                // The format call uses the default locale and one decimal place, so an angle of
                // 10.04 shows as "ROT 10.0°".
                val rotatorText = if (rotation != null) {
                    " · ROT %.1f°".format(rotation)
                } else {
                    if (splitByRotator) " · no rotator" else ""
                }
                val label = dateText + rotatorText
                // toSortedMap orders subgroups by natural String order of their labels. Masters
                // inside a subgroup are ordered by filter first, and a null filter sorts as "" and
                // so comes first.
                val settings = value
                    .groupBy { describe(it, includeOffset, includeReadoutMode) }
                    .toSortedMap()
                    .map { (settingsKey, settingsMasters) ->
                        MasterSubgroup(
                            settingsKey,
                            settingsMasters.sortedWith(
                                compareBy<ResolvedMaster>(
                                    { it.filter ?: "" },
                                    { it.rotatorDeg ?: 0.0 },
                                    { it.header.path.fileName.toString() },
                                )
                            )
                        )
                    }
                // The masters list keeps input order; only the subgroups are sorted.
                MasterGroup(key.night, key.rotation, label, value, settings)
            }
    }

    /**
     * Subgroup members are ordered by exposure, rotator, observation time and file name, and a
     * missing exposure or rotator counts as 0.0.
     */
    fun groupBySettings(
        masters: List<ResolvedMaster>,
        includeOffset: Boolean,
        includeReadoutMode: Boolean,
    ): List<MasterSubgroup> = masters
        .groupBy { describe(it, includeOffset, includeReadoutMode) }
        .toSortedMap()
        .map { (key, value) ->
            MasterSubgroup(
                key,
                value.sortedWith(
                    compareBy<ResolvedMaster>(
                        { it.exposureSec ?: 0.0 },
                        { it.rotatorDeg ?: 0.0 },
                        { it.header.dateObs },
                        { it.header.path.fileName.toString() },
                    )
                )
            )
        }

    /** The night's rotator angle near [rotatorDeg], or [rotatorDeg] itself when none is near. */
    private fun nearestRotation(
        splitByRotator: Boolean,
        rotationsByNight: HashMap<LocalDate?, MutableList<Double>>,
        rotatorDeg: Double?,
        date: LocalDate?,
    ): Double? {
        if (rotatorDeg != null && splitByRotator) {
            val rotations = rotationsByNight[date].orEmpty()
            // Because each night's list is ascending, firstOrNull snaps to the lowest kept angle
            // that is near; the raw angle is used when none matches.
            val found = rotations.firstOrNull { FrameMath.isNear(it, rotatorDeg) }
            return found ?: rotatorDeg
        }
        return null
    }

    private data class TopKey(
        val night: LocalDate?,
        val rotation: Double?,
    )

    private class NightDateComparator : Comparator<Map.Entry<TopKey, List<ResolvedMaster>>> {
        override fun compare(
            o1: Map.Entry<TopKey, List<ResolvedMaster>>,
            o2: Map.Entry<TopKey, List<ResolvedMaster>>,
        ): Int {
            // The arguments are compared in reversed order, which gives newest first; a null night
            // becomes LocalDate.MIN and so sorts last.
            val comparable: LocalDate = o2.key.night ?: LocalDate.MIN
            return compareValues(comparable, o1.key.night ?: LocalDate.MIN)
        }
    }

    private class RotationTieComparator(
        private val comparator: Comparator<Map.Entry<TopKey, List<ResolvedMaster>>>,
    ) : Comparator<Map.Entry<TopKey, List<ResolvedMaster>>> {
        override fun compare(
            o1: Map.Entry<TopKey, List<ResolvedMaster>>,
            o2: Map.Entry<TopKey, List<ResolvedMaster>>,
        ): Int {
            val compare = comparator.compare(o1, o2)
            return if (compare != 0) {
                compare
            } else {
                // A null rotation counts as -1.0, which puts the no-rotator group before angles of
                // zero or more on the same night.
                val comparable: Double = o1.key.rotation ?: -1.0
                compareValues(comparable, o2.key.rotation ?: -1.0)
            }
        }
    }

    /** Masters of one night and rotator angle, with their settings groups. */
    data class MasterGroup(
        val night: LocalDate?,
        val rotDeg: Double?,
        val label: String,
        val masters: List<ResolvedMaster>,
        val settings: List<MasterSubgroup>,
    )

    /** Masters sharing one calibration-settings label. */
    data class MasterSubgroup(
        val keyText: String,
        val masters: List<ResolvedMaster>,
    )

}
