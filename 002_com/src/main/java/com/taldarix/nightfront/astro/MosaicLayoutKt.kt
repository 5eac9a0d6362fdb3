package com.taldarix.nightfront.astro

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sign
import kotlin.math.sin
import kotlin.math.sqrt

fun fitMosaic(
    measurements: List<SkyPoint>,
    latticeAngleDeg: Double,
    projection: Projection,
): FitResult {
    require(measurements.isNotEmpty()) { "A mosaic has at least one panel" }
    require(measurements.all { it.ra.isFinite() && it.dec.isFinite() && it.dec in -90.0..90.0 }) {
        "Every panel needs finite coordinates with Dec in -90..90"
    }
    require(latticeAngleDeg.isFinite()) { "The lattice angle must be finite" }
    val alpha = Math.toRadians(latticeAngleDeg)
    val cosA = cos(alpha)
    val sinA = sin(alpha)
    // Mean direction of the panel centres; a vanishing mean means they do not share one field
    var nx = 0.0
    var ny = 0.0
    var nz = 0.0
    for (m in measurements) {
        val ra = Math.toRadians(m.ra)
        val dec = Math.toRadians(m.dec)
        nx += cos(dec) * cos(ra)
        ny += cos(dec) * sin(ra)
        nz += sin(dec)
    }
    val length = sqrt(nx * nx + ny * ny + nz * nz)
    // The negated comparison also refuses a NaN length. The bound grows with the panel count, so
    // it works out to a mean-vector length of about 1e-9 per panel.
    if (!(length > 1e-9 * measurements.size)) return FitResult.Refused(LayoutResult.NotOneField)
    // Initial reference point: the mean direction in degrees, RA wrapped into 0..360
    val reference = DoubleArray(1) { Math.toDegrees(atan2(ny, nx)) % 360.0 }
    // Kotlin's % keeps the dividend's sign, so atan2's negative results stay negative; for example
    // -30 becomes 330.
    if (reference[0] != 0.0 && sign(reference[0]) != sign(360.0)) reference[0] += 360.0
    // Rounding can push nz/length slightly past ±1, where asin would return NaN.
    val declination = doubleArrayOf(Math.toDegrees(asin((nz / length).coerceIn(-1.0, 1.0))))

    // One refinement step: move the reference point onto the given point of the
    // rotated lattice plane.
    fun refine(originX: Double, originY: Double) {
        // This rotates by -alpha, undoing the +alpha rotation in projectPanels, so a lattice-plane
        // point maps back to east/north offsets.
        val offsetEast = originX * cosA + originY * sinA
        val offsetNorth = -originX * sinA + originY * cosA
        val centered = projection.deproject(
            offsetEast,
            offsetNorth,
            reference[0],
            declination[0],
        )
        reference[0] = centered.first
        declination[0] = centered.second
    }

    // Stage 1 fixed point: recentre on the bounding box of the projected panels until
    // it sits at the origin
    for (iteration in 0 until 100) {
        val points = projectPanels(
            measurements, reference[0], declination[0], cosA, sinA, projection,
        ) ?: return FitResult.Refused(LayoutResult.NotOneField)
        val centerX = (points.minOf { it[0] } + points.maxOf { it[0] }) / 2.0
        val centerY = (points.minOf { it[1] } + points.maxOf { it[1] }) / 2.0
        // If this never converges, the fit carries on after 100 rounds from whatever reference it
        // reached.
        if (hypot(centerX, centerY) <= 1e-14) break
        refine(centerX, centerY)
    }
    val settled = projectPanels(
        measurements, reference[0], declination[0], cosA, sinA, projection,
    ) ?: return FitResult.Refused(LayoutResult.NotOneField)
    // Clustering threshold: 5 arcsec or 5% of the widest gap between panel centres
    val xs = settled.map { it[0] }
    val ys = settled.map { it[1] }
    val firstGap = maxGap(xs)
    // For example, a widest gap of 0.02 rad gives 0.001 rad. The floor is about 2.4e-5 rad.
    val threshold = maxOf(Math.toRadians(5.0 / 3600.0), 0.05 * maxOf(firstGap, maxGap(ys)))
    val xLines = clusterPanels(xs, threshold)
    if (xLines is Clustering.Segmented) {
        return FitResult.Refused(
            LayoutResult.IrregularSpacing(Dimension2.WIDTH, xLines.values.map { Math.toDegrees(it) })
        )
    }
    // Any Clustering result other than the two handled here throws.
    if (xLines !is Clustering.Grouping2) throw NoWhenBranchMatchedException()
    val yLines = clusterPanels(ys, threshold)
    if (yLines is Clustering.Segmented) {
        return FitResult.Refused(
            LayoutResult.IrregularSpacing(Dimension2.HEIGHT, yLines.values.map { Math.toDegrees(it) })
        )
    }
    if (yLines !is Clustering.Grouping2) throw NoWhenBranchMatchedException()
    val columns = xLines.count
    val rows = yLines.count
    // Row-major cell index of every panel; two panels in one cell are refused, and so
    // is a grid with at least as many holes as panels
    val assignment = measurements.indices.map { i ->
        yLines.index[i] * columns + xLines.index[i]
    }
    val owner = HashMap<Int, Int>()
    for ((i, cell) in assignment.withIndex()) {
        // putIfAbsent returns the earlier owner, so the refusal names the earlier panel first.
        owner.putIfAbsent(cell, i)?.let { return FitResult.Refused(LayoutResult.SharedPosition(it, i)) }
    }
    // A 3x3 grid with 4 panels has 5 holes and is refused; with 5 panels it has 4 holes and is
    // accepted.
    if (columns * rows - measurements.size >= measurements.size && measurements.size > 1) {
        return FitResult.Refused(
            LayoutResult.SparseGrid(columns, rows, columns * rows - measurements.size)
        )
    }
    // Stage 2 fixed point: recentre on the fitted lines, as in stage 1
    fun fitAxes(points: List<DoubleArray>): Pair<Progression, Progression> {
        val xFit = fitLine(points.map { it[0] }, xLines)
        val yFit = fitLine(points.map { it[1] }, yLines)
        return xFit to yFit
    }
    for (iteration in 0 until 100) {
        val points = projectPanels(
            measurements, reference[0], declination[0], cosA, sinA, projection,
        ) ?: return FitResult.Refused(LayoutResult.NotOneField)
        val (fitX, fitY) = fitAxes(points)
        val gridX = fitX.valueAt(columns)
        val gridY = fitY.valueAt(rows)
        if (hypot(gridX, gridY) <= 1e-14) break
        refine(gridX, gridY)
    }
    val points = projectPanels(
        measurements, reference[0], declination[0], cosA, sinA, projection,
    ) ?: return FitResult.Refused(LayoutResult.NotOneField)
    val (fitX, fitY) = fitAxes(points)
    val overlap = fitX.step?.let { Math.toDegrees(it) }
    val drop = fitY.step?.let { Math.toDegrees(it) }
    // A pitch that is not positive counts as irregular spacing
    if (overlap != null && !(overlap > 0.0)) {
        return FitResult.Refused(LayoutResult.IrregularSpacing(Dimension2.WIDTH, emptyList()))
    }
    if (drop != null && !(drop > 0.0)) {
        return FitResult.Refused(LayoutResult.IrregularSpacing(Dimension2.HEIGHT, emptyList()))
    }
    // An axis with a single line renders with a pitch of 1 degree
    val rendered = mosaicPanels(
        reference[0], declination[0], latticeAngleDeg, columns, rows, 0.0,
        overlap ?: 1.0, drop ?: 1.0, projection,
    )
    // Separation of every panel from its rendered cell, in arcsec; the fit holds when
    // the worst one is within 5 arcsec
    val residuals = measurements.indices.map { i ->
        val cell = rendered[assignment[i]]
        angularSeparation(cell.ra, cell.dec, measurements[i].ra, measurements[i].dec) * 3600.0
    }
    val state = DragPreview(
        reference[0], declination[0], latticeAngleDeg, columns, rows,
        overlap, drop, projection, rendered, assignment, residuals,
    )
    // The require calls above make the list non-empty, so maxBy cannot throw here.
    val worst = residuals.indices.maxBy { residuals[it] }
    if (residuals[worst] <= 5.0) return FitResult.Recovered(state)
    return FitResult.Refused(LayoutResult.OffGrid(state, worst))
}

/** Forward projection of every panel into the rotated lattice plane; null when any
 * panel cannot be projected. */
private fun projectPanels(
    measurements: List<SkyPoint>,
    centreRa: Double,
    centreDec: Double,
    cosA: Double,
    sinA: Double,
    projection: Projection,
): List<DoubleArray>? {
    val points = ArrayList<DoubleArray>(measurements.size)
    for (m in measurements) {
        // One unprojectable panel voids the whole set.
        val east = projection.project(m.ra, m.dec, centreRa, centreDec) ?: return null
        val x = east.first
        val y = east.second
        points.add(doubleArrayOf(x * cosA - y * sinA, x * sinA + y * cosA))
    }
    return points
}

private fun maxGap(values: List<Double>): Double {
    val sorted = values.sorted()
    // With fewer than two values there is no gap, which yields 0.0.
    return sorted.zipWithNext { a, b -> b - a }.maxOrNull() ?: 0.0
}

/** Groups values whose consecutive gaps stay within the threshold into lines. The line
 * centres must step in whole multiples (at most 4) of the smallest step; otherwise the
 * steps are returned as irregular. */
private fun clusterPanels(values: List<Double>, threshold: Double): Clustering {
    val order = values.indices.sortedBy { values[it] }
    val group = IntArray(values.size)
    // A line extends while each sorted value stays within the threshold of the
    // previous one; its centre is the mean of its members.
    val sums = mutableListOf<Double>()
    val counts = mutableListOf<Int>()
    var previous = 0.0
    for (index in order) {
        val value = values[index]
        // Each value is compared with the previous one, not with the line's first member. With a
        // threshold of 1, the values 0, 0.8 and 1.6 form a single line.
        if (sums.isEmpty() || value - previous > threshold) {
            sums.add(0.0)
            counts.add(0)
        }
        group[index] = sums.lastIndex
        sums[group[index]] += value
        counts[group[index]] += 1
        previous = value
    }
    // One line puts every value at index 0.
    if (sums.size == 1) return Clustering.Grouping2(IntArray(values.size), 1)
    val centers = sums.indices.map { sums[it] / counts[it].toDouble() }
    val steps = centers.zipWithNext { a, b -> b - a }
    // Every member of a group lies below every member of the next group, so each step is positive
    // and the division is defined.
    val minStep = steps.min()
    val multiples = steps.map { (it / minStep).roundToInt() }
    // Every step must lie within 5% of its whole multiple of the smallest step
    val regular = steps.indices.all { !(abs(steps[it] / minStep - multiples[it]) > 0.05) && multiples[it] <= 4 }
    if (!regular) return Clustering.Segmented(steps)
    // Line index of each group: the running sum of the multiples
    val lineOfGroup = IntArray(centers.size)
    // For example, steps 1.0 and 2.03 round to multiples 1 and 2, giving line indices 0, 1 and 3
    // and a count of 4.
    for (g in 1 until centers.size) lineOfGroup[g] = lineOfGroup[g - 1] + multiples[g - 1]
    val lines = IntArray(values.size) { i -> lineOfGroup[group[i]] }
    return Clustering.Grouping2(lines, lineOfGroup.last() + 1)
}

/** Least-squares line over the line indices; a single line fits only the mean (step null). */
private fun fitLine(values: List<Double>, lines: Clustering.Grouping2): Progression {
    if (lines.count == 1) return Progression(values.average(), null)
    val meanIndex = lines.index.average()
    val meanValue = values.average()
    var sxx = 0.0
    var sxy = 0.0
    for (i in values.indices) {
        val dx = lines.index[i] - meanIndex
        sxx += dx * dx
        sxy += dx * (values[i] - meanValue)
    }
    // A count above 1 means indices 0 and the last line are both present, so sxx is positive.
    val step = sxy / sxx
    // The intercept is the fitted value at line index 0.
    return Progression(meanValue - step * meanIndex, step)
}
