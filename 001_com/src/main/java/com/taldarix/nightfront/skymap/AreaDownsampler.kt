package com.taldarix.nightfront.skymap

import kotlin.math.max
import kotlin.math.min

/**
 * Reduces an image row by row by area averaging: each output pixel is the weighted mean of the
 * source area it covers. Source rows are fed top to bottom and finished destination rows are
 * handed to [sink] in order.
 *
 * With [spanX]/[spanY] above 1, each fed sample stands for a [spanX] x [spanY] block of source
 * pixels, and the area average runs over those samples.
 */
class AreaDownsampler(
    private val sourceWidth: Int,
    private val sourceHeight: Int,
    private val destWidth: Int,
    private val destHeight: Int,
    private val spanX: Int = 1,
    private val spanY: Int = 1,
    private val sink: (row: Int, rgb: IntArray) -> Unit,
) {
    /** Staged (decimated) samples a pushed row carries. */
    val samplesPerRow: Int = (sourceWidth + spanX - 1) / spanX
    /**
     * Rounds up so a partial last block still gets a sample row. For example, sourceHeight 10 with
     * spanY 4 gives 3 rows.
     */
    private val sampleRows: Int = (sourceHeight + spanY - 1) / spanY
    private val rowScale = sourceHeight.toDouble() / destHeight
    /**
     * Sample i covers [i*span - half, (i+1)*span - half), so consecutive samples tile the image.
     * For example, with span 3, sample 1 covers [2, 5), sample 0 is clamped to [0, 2) and the last
     * sample runs to the edge.
     */
    private val halfSpanX = (spanX - 1) / 2.0
    private val halfSpanY = (spanY - 1) / 2.0
    private val weightIndex: IntArray
    private val weights: DoubleArray
    private val colCount: IntArray
    private val rowAccum = DoubleArray(destWidth * 3)
    private val outRow = IntArray(destWidth * 3)
    /**
     * Destination rows still receiving source rows, kept in ascending dy order.
     */
    private val pending = ArrayDeque<Pair<Int, DoubleArray>>()
    private var rowsPushed = 0
    private var nextOutput = 0

    init {
        require(sourceWidth > 0 && sourceHeight > 0 && destWidth > 0 && destHeight > 0) {
            "Sizes must be positive"
        }
        require(destWidth <= sourceWidth && destHeight <= sourceHeight) {
            "Area averaging only reduces"
        }
        require(spanX >= 1 && spanY >= 1) { "A sample covers at least one pixel" }
        val xScale = sourceWidth.toDouble() / destWidth
        // Weights in samples: a sample covers its nominal x ± halfSpan span around i * span,
        // clamped to the image.
        val w = ArrayList<Double>(destWidth * 2 + 4)
        val first = IntArray(destWidth)
        val count = IntArray(destWidth)
        fun sampleStart(i: Int) = max(0.0, i.toDouble() * spanX - halfSpanX)
        fun sampleEnd(i: Int) =
            if (i == samplesPerRow - 1) sourceWidth.toDouble()
            else minOf(sourceWidth.toDouble(), (i + 1.0) * spanX - halfSpanX)
        for (x in 0 until destWidth) {
            val from = x * xScale
            val to = min((x + 1) * xScale, sourceWidth.toDouble())
            var firstIndex = -1
            val begin = w.size
            var sum = 0.0
            // Start one sample before the one under [from] and walk right until past [to].
            var s = max(0, minOf(samplesPerRow - 1, (((from + halfSpanX) / spanX).toInt()) - 1))
            while (s < samplesPerRow) {
                val lo = sampleStart(s)
                // The epsilon keeps float noise at shared boundaries from adding zero-width
                // weights.
                if (lo >= to - 1e-9) break
                val overlap = minOf(to, sampleEnd(s)) - maxOf(from, lo)
                if (overlap > 1e-9) {
                    if (firstIndex < 0) firstIndex = s
                    w.add(overlap)
                    sum += overlap
                }
                s++
            }
            if (firstIndex < 0) {
                // No overlapping sample found: fall back to the nearest sample.
                firstIndex = minOf(samplesPerRow - 1, ((from + halfSpanX) / spanX).toInt())
                w.add(1.0)
                sum = 1.0
            }
            // Normalising makes each column's weights sum to 1, so flat input stays flat.
            for (i in begin until w.size) w[i] = w[i] / sum
            first[x] = firstIndex
            count[x] = w.size - begin
        }
        weightIndex = first
        weights = w.toDoubleArray()
        colCount = count
    }

    /**
     * Feed one source row of [samplesPerRow] staged RGB triples (a pixel average of [spanX] x
     * [spanY] source pixels when staging). Rows must arrive top to bottom; output follows.
     */
    fun feedRow(row: IntArray) {
        check(rowsPushed < sampleRows) { "All $sampleRows rows were already fed" }
        require(row.size >= samplesPerRow * 3) { "A row is $samplesPerRow RGB triples" }
        // Horizontal resample into the row accumulator.
        var wi = 0
        for (x in 0 until destWidth) {
            var r = 0.0; var g = 0.0; var b = 0.0
            val left = weightIndex[x]
            val n = colCount[x]
            for (i in 0 until n) {
                val w = weights[wi + i]
                val o = (left + i) * 3
                r += w * row[o]; g += w * row[o + 1]; b += w * row[o + 2]
            }
            // weights is one flat array laid out column after column; this skips past column x's
            // entries.
            wi += colCount[x]
            rowAccum[x * 3] = r; rowAccum[x * 3 + 1] = g; rowAccum[x * 3 + 2] = b
        }
        // Contribute this source row to every destination row its Y span overlaps — staged
        // sample rows stand for spanY source rows each, so the nominal span can overshoot the
        // real last row at the bottom (hence the clamps).
        val nominalTop = max(0.0, rowsPushed.toDouble() * spanY - halfSpanY)
        val top = nominalTop
        val bottom =
            if (rowsPushed == sampleRows - 1) sourceHeight.toDouble()
            else minOf(sourceHeight.toDouble(), (rowsPushed + 1.0) * spanY - halfSpanY)
        // Rows before nextOutput were already emitted and must not be touched again.
        var dy = max(nextOutput, (top / rowScale).toInt())
        while (dy < destHeight) {
            val dTop = dy * rowScale
            if (dTop >= bottom) break
            val dBottom = min((dy + 1) * rowScale, sourceHeight.toDouble())
            val overlap = minOf(bottom, dBottom) - maxOf(nominalTop, dTop)
            if (overlap > 0.0) {
                // Dividing by the destination row's height makes a row's contributions sum to 1
                // once fully covered.
                val w = overlap / (dBottom - dTop)
                val acc = pending.firstOrNull { it.first == dy }?.second
                    ?: DoubleArray(destWidth * 3).also { pending.addLast(dy to it) }
                for (i in acc.indices) acc[i] += w * rowAccum[i]
            }
            dy++
        }
        rowsPushed++
        // Emit every destination row no future source row can still contribute to (all remaining
        // rows once the last one is pushed).
        val lastPushed = rowsPushed == sampleRows
        while (pending.isNotEmpty()) {
            val (dyDone, acc) = pending.first()
            val dBottom = min((dyDone + 1) * rowScale, sourceHeight.toDouble())
            // A row is complete once its bottom lies within the source already pushed. pending is
            // ordered, so the first incomplete row stops the scan.
            if (lastPushed || dBottom <= bottom + 1e-9) {
                pending.removeFirst()
                emitRow(dyDone, acc)
            } else break
        }
    }

    private fun emitRow(dy: Int, acc: DoubleArray) {
        check(dy == nextOutput) { "Destination rows came out of order ($dy, expected $nextOutput)" }
        // Rounds half up and clamps to 0..255.
        for (i in acc.indices) outRow[i] = (acc[i] + 0.5).toInt().coerceIn(0, 255)
        // outRow is reused for every row, so a sink that keeps it must copy it.
        sink(dy, outRow)
        nextOutput++
    }
}
