package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.astro.ScreenPoint
import com.taldarix.nightfront.astro.SkyView
import java.util.Locale
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.math.sign
import kotlin.math.sin

/**
 * Helpers for the coordinate grid overlay: step selection, value formatting, line generation and
 * label decluttering.
 */
internal object ConstellationLabeler {
	/** Dec circle step candidates in degrees. */
	private val decSteps =
		doubleArrayOf(30.0, 15.0, 10.0, 5.0, 2.0, 1.0, 0.5, 0.25, 1.0 / 6, 1.0 / 12, 1.0 / 30, 1.0 / 60)

	/** RA meridian step candidates, scaled by 0.25 to degrees when chosen. */
	private val raSteps =
		doubleArrayOf(
			120.0,
			60.0,
			30.0,
			20.0,
			10.0,
			5.0,
			2.0,
			1.0,
			0.5,
			1.0 / 3,
			1.0 / 6,
			1.0 / 12,
		)

	/** Pixel-space bounding box of a placed label. */
	data class Placed(
		val left: Double,
		val top: Double,
		val width: Double,
		val height: Double,
	) {
		val right: Double get() = left + width

		val bottom: Double get() = top + height
	}

	/**
	 * A grid label anchored where its line crosses the view's edge: a constant-RA label at [x] on
	 * the top edge, a constant-Dec label at [y] on the left edge.
	 */
	data class Label(
		val text: String,
		val x: Double,
		val y: Double,
		val constantRa: Boolean,
	)

	/**
	 * A whole grid line with its label. [raDeg]/[decDeg] trace the line across the sky; `constantRa`
	 * marks a meridian (Dec varies) versus a parallel (RA varies).
	 */
	class GridLine(
		val constantRa: Boolean,
		private val valueDeg: Double,
		val label: String,
		val raDeg: DoubleArray,
		val decDeg: DoubleArray,
	)

	/** Where [label] sits, given its measured size and the canvas [boundsWidth]x[boundsHeight]. */
	fun placeLabel(
		label: Label,
		textWidth: Double,
		textHeight: Double,
		boundsWidth: Double,
		boundsHeight: Double,
	): Placed =
		if (label.constantRa) {
			// Meridian on the top edge: centre the width on x.
			val left = (label.x - textWidth / 2).coerceIn(2.0, max(2.0, boundsWidth - textWidth - 2))
			Placed(left, 2.0, textWidth, textHeight)
		} else {
			// Parallel on the left edge: centre the height on its Dec-circle crossing y.
			val top = (label.y - textHeight / 2).coerceIn(2.0, max(2.0, boundsHeight - textHeight - 2))
			Placed(3.0, top, textWidth, textHeight)
		}

	/**
	 * Places all labels and drops overlapping ones: constant-RA labels are decluttered along x,
	 * constant-Dec labels along y, keeping only those whose vertical extent lies within
	 * [minY]..[maxY].
	 */
	fun placeLabels(
		labels: List<Label>,
		measure: (Label) -> Pair<Double, Double>,
		boundsWidth: Double,
		boundsHeight: Double,
		minY: Double,
		maxY: Double,
		gap: Double = 6.0,
	): List<Pair<Label, Placed>> {
		val placed =
			labels.map {
				val (width, height) = measure(it)
				it to placeLabel(it, width, height, boundsWidth, boundsHeight)
			}
		val ra = placed.filter { it.first.constantRa }
		// A parallel label is kept only if its centred vertical extent fits in the visible band.
		val dec =
			placed.filter { (label, rect) ->
				if (label.constantRa) {
					false
				} else {
					// This uses the unclamped centred extent, so a label that placeLabel pushed
					// against the canvas edge is dropped rather than kept pinned there.
					val top = label.y - rect.height / 2
					top >= minY && top + rect.height <= maxY
				}
			}
		return declutter(gap, ra, { it.left }, { it.right }) +
			declutter(gap, dec, { it.top }, { it.bottom })
	}

	/** Dec step scaled with the field of view: large field -> wide step, tight field -> fine step. */
	fun decStep(t: SkyView): Double {
		// This aims for about six circles across the field: a 60° field gives 10, so the 10° step
		// is chosen. Anything finer falls back to 1′.
		val fieldSteps = MapGeometry.fieldOfView(t) / 6.0
		return decSteps.firstOrNull { it <= fieldSteps } ?: decSteps.last()
	}

	/** RA step scaled with the field of view and widened towards the celestial poles. */
	fun raStep(t: SkyView): Double {
		// This measures the field per step in RA minutes of time (×4, since 1 min is 0.25°) and
		// widens it by 1/cos(dec). The 0.05 floor avoids dividing by zero at a pole. Example: a
		// 60° field at Dec 0 gives 40, so 30 min is picked, i.e. 7.5°.
		val cosDec = cos(Math.toRadians(t.decDeg)).coerceAtLeast(0.05)
		val fieldSteps = t.fieldDeg / 6.0 / cosDec * 4.0
		return (raSteps.firstOrNull { it <= fieldSteps } ?: raSteps.last()) * 0.25
	}

	/**
	 * Every constant-RA and constant-Dec grid line around the view's centre within the field of
	 * view, returning a [GridLine] per line. No projection needed here.
	 */
	fun gridLines(t: SkyView): List<GridLine> {
		val fovDeg = Math.toDegrees(HealpixCoverage.fieldOfView(t)).coerceAtMost(90.0)
		val decStep = decStep(t)
		val raStep = raStep(t)
		val decLo = (t.decDeg - fovDeg).coerceAtLeast(-90.0)
		val decHi = (t.decDeg + fovDeg).coerceAtMost(90.0)
		val atPole = decHi >= 90.0 || decLo <= -90.0 || fovDeg >= 60.0
		val dRa = if (atPole) 180.0 else {
			// This is the RA half-width of a cap of radius fovDeg around the centre. If s >= 1 the
			// cap reaches a pole, so every RA is needed. Example: a 30° field at Dec 60° gives s =
			// 0.5 / 0.5 = 1, a full circle.
			val s = sin(Math.toRadians(fovDeg)) / cos(Math.toRadians(t.decDeg))
			if (s >= 1.0) 180.0 else Math.toDegrees(asin(s))
		}
		val fullRa = dRa >= 180.0
		// Near a pole or on a wide field the whole RA circle is covered.
		val raRangeStart = if (fullRa) 0.0 else t.raDeg - dRa
		val raRangeEnd = if (fullRa) 360.0 else t.raDeg + dRa
		val lines = ArrayList<GridLine>()

		// Meridians (constant RA), 96 segments each; on a full circle the last one stops half a step
		// short of 360 so 0h is not repeated.
		val decCapLo = max(decLo, -90.0 + min(decStep, 10.0) / 2)
		// Meridians stop half a step, at most 5°, short of each pole, where they would all
		// converge.
		val decCapHi = min(decHi, 90.0 - min(decStep, 10.0) / 2)
		var ra = floor(raRangeStart / raStep) * raStep
		var guard = 0
		val raTop = if (fullRa) 360.0 - raStep / 2 else raRangeEnd
		// The guard caps each family at 400 lines, so a tiny step or float drift cannot loop
		// unbounded.
		while (ra <= raTop && guard++ < 400) {
			val r = ra % 360.0
			// Kotlin's % keeps the dividend's sign, so a negative RA is lifted into 0..360: −15
			// becomes 345.
			val wrappedRa = if (r != 0.0 && r.sign != 360.0.sign) r + 360.0 else r
			val raLabel = formatRightAscension(wrappedRa, raStep)
			lines.add(
				GridLine(true, wrappedRa, raLabel,
					DoubleArray(97) { wrappedRa },
					DoubleArray(97) { i -> decCapLo + (decCapHi - decCapLo) * i / 96 },
				),
			)
			ra += raStep
		}

		// Parallels (constant Dec), one line per step, skipping the poles.
		var dec = floor(decLo / decStep) * decStep
		guard = 0
		while (dec <= decHi && guard++ < 400) {
			// The ±90 parallels are single points, so they are skipped; the tolerance covers
			// accumulated step error.
			if (dec.absoluteValue < 89.999999999) {
				// Clamp floating-point dust so the equator label reads +0°.
				val zeroDec = if (dec.absoluteValue < 1e-9) 0.0 else dec
				// A full RA circle gets one sample per degree.
				val sampleCount = if (fullRa) 360 else 96
				lines.add(
					GridLine(false, zeroDec, formatDeclination(zeroDec, decStep),
						DoubleArray(sampleCount + 1) { i -> raRangeStart + (raRangeEnd - raRangeStart) * i / sampleCount },
						DoubleArray(sampleCount + 1) { zeroDec },
					),
				)
			}
			dec += decStep
		}
		return lines
	}

	/**
	 * Walk [lines]' projected samples and find the edge crossing of each, returning the anchored
	 * labels. Constant-RA (meridian) labels are anchored on the top edge; constant-Dec (parallel)
	 * labels on the left edge at their Dec-circle crossing.
	 */
	fun findEdgeCrossings(
		t: SkyView,
		lines: List<GridLine>,
	): List<Label> {
		val crossings = ArrayList<Label>()
		// Every segment between two projectable samples is checked; an unprojectable sample breaks
		// the chain.
		for (line in lines) {
			var prev: ScreenPoint? = null
			for (i in line.raDeg.indices) {
				val cur = t.project(line.raDeg[i], line.decDeg[i])
				val p = prev
				if (cur != null && p != null) {
					if (line.constantRa) {
						// A meridian is labelled where its segment crosses the top edge (y = 0).
						if (p.y * cur.y <= 0 && p.y != cur.y) {
							val xAt = p.x + (-p.y / (cur.y - p.y)) * (cur.x - p.x)
							if (xAt in 0.0..t.widthPx) {
								crossings.add(Label(line.label, xAt, 0.0, true))
								// Only the first in-view crossing of a line is labelled.
								break
							}
						}
					} else {
						if (p.x * cur.x <= 0 && p.x != cur.x) {
							val yAt = p.y + (-p.x / (cur.x - p.x)) * (cur.y - p.y)
							if (yAt in 0.0..t.heightPx) {
								crossings.add(Label(line.label, 0.0, yAt, false))
								break
							}
						}
					}
				}
				// prev takes cur even when it is null, so a sample that fails to project starts a
				// new chain.
				prev = cur
			}
		}
		return crossings
	}

	fun formatRightAscension(
		deg: Double,
		stepDeg: Double,
	): String {
		val d = deg % 360.0
		val normalized = if (d != 0.0 && d.sign != 360.0.sign) d + 360.0 else d
		// Rounding to whole seconds before the 86400 wrap makes a value like 359.99999° read 0h,
		// not 24h.
		val totalSeconds = (normalized / 15.0 * 3600.0).roundToLong() % 86400L
		val wrapped = if (totalSeconds < 0L) totalSeconds + 86400L else totalSeconds
		val h = wrapped / 3600
		val m = wrapped / 60 % 60
		val s = wrapped % 60
		val stepSeconds = stepDeg / 15.0 * 3600.0
		return when {
			// The 1e-6 tolerance absorbs float error in steps such as 0.25°, which is 60 s.
			// Coarser units are used only when both the step and the value allow it: with a 15°
			// step, 30° reads "2h".
			stepSeconds >= 3600 - 1e-6 && m == 0L && s == 0L -> "${h}h"
			stepSeconds >= 60 - 1e-6 && s == 0L -> "%dh %02dm".format(Locale.ROOT, h, m)
			else -> "%dh %02dm %02ds".format(Locale.ROOT, h, m, s)
		}
	}

	fun formatDeclination(
		deg: Double,
		stepDeg: Double,
	): String {
		// −0.0 is not < 0, so it gets "+".
		val sign = if (deg < 0) "−" else "+"
		val a = abs(deg)
		val totalSeconds = (a * 3600.0).roundToLong()
		val d = totalSeconds / 3600
		val m = totalSeconds / 60 % 60
		val s = totalSeconds % 60
		val stepSeconds = stepDeg * 3600.0
		return when {
			stepSeconds >= 3600 - 1e-6 && m == 0L && s == 0L -> "$sign${d}°"
			stepSeconds >= 60 - 1e-6 && s == 0L -> "$sign%d° %02d′".format(Locale.ROOT, d, m)
			else -> "$sign%d° %02d′ %02d″".format(Locale.ROOT, d, m, s)
		}
	}

	/**
	 * Keep a sparse, non-overlapping set of labels along one axis: sorted by start, a label is kept
	 * when it starts at least [minGap] after the previously kept label ends.
	 */
	private fun declutter(
		minGap: Double,
		placed: List<Pair<Label, Placed>>,
		startOf: (Placed) -> Double,
		endOf: (Placed) -> Double,
	): List<Pair<Label, Placed>> {
		val kept = ArrayList<Pair<Label, Placed>>()
		// Negative infinity lets the first label in sorted order always pass.
		var end = Double.NEGATIVE_INFINITY
		for (p in placed.sortedBy { startOf(it.second) }) {
			if (startOf(p.second) >= end + minGap) {
				kept.add(p)
				end = endOf(p.second)
			}
		}
		return kept
	}
}
