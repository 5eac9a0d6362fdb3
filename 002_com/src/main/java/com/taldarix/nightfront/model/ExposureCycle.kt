package com.taldarix.nightfront.model

import dev.drewhamilton.poko.Poko

/**
 * A rotation over [units]: [filterSequence] interleaves the unit indices
 * round by round, and the phase helpers wrap positions into the rotation.
 */
@Poko
class ExposureCycle(
    val units: List<CycleUnit>
) {
    val totalCount: Int = units.sumOf(CycleUnit::count)
    val filterSequence: List<Int> = buildSequence(units.map(CycleUnit::count))
    /** Exposure time of one full rotation, in seconds. */
    val totalSeconds: Long =
        units.fold(0L) { acc, unit -> acc + unit.count.toLong() * unit.subSeconds }

    /** [filterSequence] rotated to start at [phase]. */
    fun sequenceAt(phase: Long): List<Int> = rotate(filterSequence, phase)

    /** Move [phase] by [move] units and wrap it into the [totalCount]
     * units of the rotation; 0 for an empty cycle. */
    fun wrapModulo(phase: Long, move: Long): Long =
        if (totalCount == 0) 0L else Math.floorMod(phase + move, totalCount.toLong())

    companion object {
        /**
         * Unit indices interleaved round by round: each round takes, in
         * order, every unit whose count exceeds the round number.
         */
        fun buildSequence(counts: List<Int>): List<Int> {
            val sequence = ArrayList<Int>()
            val rounds = if (counts.isEmpty()) 0 else counts.max()
            for (round in 0 until rounds) {
                for (index in counts.indices) {
                    if (round < counts[index]) sequence.add(index)
                }
            }
            return sequence
        }

        /** [list] rotated to start at [phase], wrapped into its size. */
        fun <T> rotate(list: List<T>, phase: Long): List<T> {
            if (list.isEmpty()) return list
            val start = Math.floorMod(phase, list.size.toLong()).toInt()
            return list.subList(start, list.size) + list.subList(0, start)
        }
    }
}
