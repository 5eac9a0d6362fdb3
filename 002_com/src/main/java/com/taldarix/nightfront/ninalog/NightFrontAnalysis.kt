/*
 * Turns parsed night logs, a centring report and an autofocus cadence into a ranked list of ways
 * to cut time lost to overheads. `findings` calls nine rule functions with the same night count.
 * Each returns null when its evidence is missing or too thin; otherwise it returns a
 * recommendation with occurrence and night counts, minutes lost, text and at most eight evidence
 * lines. The rotator rule derives a mechanical range start through `rotatorRangeStart`, which
 * relies on the axial-mean, clustering and degree-run helpers below it. The filter-change rule
 * attaches `filterOffsetEstimate`, which pairs consecutive successful autofocus runs found by
 * `autofocusResults`. The object keeps no mutable state: only constant ladders, filter names and a
 * formatter.
 */
package com.taldarix.nightfront.ninalog

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

object NightFrontAnalysis {
    /**
     * Degree ladder for the rotator tolerance proposal: the proposal is the first rung at or above
     * the 75th percentile of residual errors. A p75 of 0.03° proposes 0.05°, and a p75 above 1.00°
     * yields no finding.
     */
    private val rotatorTolerances = listOf(0.01, 0.02, 0.05, 0.10, 0.20, 0.50, 1.00)
    /**
     * Arcminute ladder for the centring tolerance proposal, used the same way: a p75 of 0.7′
     * proposes 1.0′, and a p75 above 5.0′ yields no finding.
     */
    private val centringTolerances = listOf(0.1, 0.2, 0.5, 1.0, 2.0, 5.0)
    /**
     * Candidate reference filter names, tried in this order and matched without regard to case.
     */
    private val luminanceFilterNames = listOf("L", "Lum", "Luminance")
    /**
     * Minute precision is used for every evidence timestamp.
     */
    private val dateTimeFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

    /** The findings for an imported set of logs, dropping any worth less than
     *  0.05 minutes, largest first. */
    fun findings(reports: List<NightLogAnalyzer>, nights: List<LocalDate>, centrings: CentringReport, cadence: AutofocusCadence): List<ReductionRecommendation> {
        // The denominator passed to every rule is the number of entries in `nights`, so a
        // duplicated date would be counted twice.
        val totalNights = nights.size
        // Listing order here does not fix output order. It only breaks ties, because the sort
        // below is stable.
        val candidates = listOf(rotatorLongWayFinding(centrings, totalNights),
            rotatorToleranceFinding(centrings, totalNights),
            centringToleranceFinding(centrings, totalNights),
            alternatingCorrectionFinding(centrings, totalNights),
            failedSolveFinding(reports, centrings, totalNights),
            startupFilterAutofocusFinding(cadence, totalNights),
            endOfNightKillFinding(reports, totalNights),
            repeatedFailedAutofocusFinding(cadence, totalNights),
            filterChangeAutofocusFinding(reports, cadence, totalNights))
        // The 0.05-minute floor (3 s) drops findings whose cost is negligible before ranking by
        // minutes saved.
        return candidates.filterNotNull()
            .filter { finding -> finding.totalMinutes >= 0.05 }
            .sortedByDescending { it.totalMinutes }
    }

    private fun formatTime(value: LocalDateTime): String = value.format(dateTimeFormat)

    /**
     * `String.format` uses the default locale here, so the decimal separator follows the device
     * settings.
     */
    private fun formatOneDecimal(value: Double): String = "%.1f".format(value)

    private fun formatTwoDecimals(value: Double): String = "%.2f".format(value)

    /**
     * Java's formatter rounds half up, so 29.5 prints as "30".
     */
    private fun formatWhole(value: Double): String = "%.0f".format(value)

    /** Rotator moves of the long way round that made a round at least 30 s
     *  longer than an ordinary rotate round. */
    private fun rotatorLongWayFinding(report: CentringReport, nights: Int): ReductionRecommendation? {
        // This is null when the report has no round usable as a baseline.
        val ordinary = medianOrdinaryRotateSeconds(report)
        // With no baseline, the whole duration of a round counts as excess, so any long-way round
        // lasting 30 s or more qualifies.
        val baseline = ordinary ?: 0.0
        // Each qualifying round is paired with its centring. With a baseline of 40 s, a 75 s round
        // with a long-way move qualifies (35 ≥ 30) and adds 35 s of excess.
        val longWayRounds = report.centrings.flatMap { anatomy ->
            anatomy.rounds
                .filter { round -> round.rotatorMoves.any { Comparison.isMeridianFlip(it) } && round.duration - baseline >= 30.0 }
                .map { anatomy to it }
        }
        if (longWayRounds.isEmpty()) return null
        var excessSeconds = 0.0
        val evidence = ArrayList<ReductionEvidence>()
        for ((anatomy, round) in longWayRounds) {
            excessSeconds += (round.duration - baseline).coerceAtLeast(0.0)
            // This cannot fail, because the filter above kept only rounds with at least one such
            // move.
            val move = round.rotatorMoves.first { Comparison.isMeridianFlip(it) }
            // Evidence stops at eight lines, but excess time keeps accumulating over every
            // qualifying round.
            if (evidence.size < 8) {
                val current = formatTwoDecimals(move.currentDeg)
                val target = formatTwoDecimals(move.targetDeg)
                val moved = formatTwoDecimals(move.relativeMoveDeg)
                evidence.add(ReductionEvidence(move.timestamp,
                    "${formatTime(move.timestamp)} ${anatomy.target ?: "(no target)"}${if (anatomy.isFlip) " (after a flip)" else ""}: current ${current}° / target ${target}°, moved ${moved}°; the round took ${formatWhole(round.duration)} s${if (ordinary != null) " against an ordinary ${formatWhole(ordinary)} s" else "; the log has no ordinary rotate round to compare it with"}"))
            }
        }
        // Range adjustments are counted across all centrings, not only the long-way ones, and
        // appear in the summary only.
        val adjustments = report.centrings.sumOf { it.rangeAdjustments.size }
        // The remedy is computed from the whole report. Its offset and start lists choose which of
        // the three action texts below is written.
        val remedy = rotatorRangeStart(report)
        val start = buildString {
            append("Set NINA's rotator Mechanical Range Start so the half range's edge sits away from every target's angle. ")
            if (remedy.mechanicalOffsetDeg == null) {
                append("The log states no mechanical rotator angle (NINA writes one only when it wraps), so the start cannot be computed from it; keep the edge at least ${formatWhole(10.0)}° from every target's angle mod 180.")
            } else if (remedy.bestStartsDeg.isEmpty()) {
                append("No start clears every target by ${formatWhole(10.0)}° while keeping each one's mechanical angle; see the targets below.")
            } else {
                append("Starts that clear every target by at least ${formatWhole(10.0)}°")
                // The "keep each target's angle" wording is added only when some target was seen
                // at exactly one mechanical angle, because only those targets constrain the
                // acceptable starts.
                append(if (remedy.targets.any { it.observedMechanicalDeg.size == 1 }) " and keep each target's current mechanical angle: " else ": ")
                append(remedy.acceptableStarts.joinToString(", ") { range ->
                    if (range.fromDeg == range.toDeg) "${range.fromDeg}°" else "${range.fromDeg}°–${range.toDeg}°"
                })
                // This is non-null here, because `rotatorRangeStart` leaves `bestStartsDeg` empty
                // whenever no best clearance exists.
                val clearance = remedy.bestClearanceDeg!!
                append(". Widest clearance (${formatOneDecimal(clearance)}°): ")
                append(remedy.bestStartsDeg.joinToString(" or ") { "$it°" })
                append('.')
            }
        }
        // The arguments are, in order: rule, occurrences, affected nights (distinct nights of the
        // centrings involved), total nights, minutes, summary, action, caveat, evidence and
        // remedy.
        return ReductionRecommendation(ReductionRule.ROTATOR_LONG_WAY,
            longWayRounds.size,
            longWayRounds.map { it.first.night }.distinct().size,
            nights,
            excessSeconds / 60.0,
            "${longWayRounds.size} rotator moves of ≥ ${formatWhole(170.0)}° for a sky angle already within ${formatWhole(5.0)}° mod 180; NINA adjusted a rotator target into its mechanical range $adjustments times",
            start,
            "A start that moves a target to the other end of the range turns it 180° once, so flats matched on rotator angle would need re-taking at the new angle — the starts listed keep every angle the log states.",
            evidence,
            remedy)
    }

    /** Median duration of a rotate round that only fine-tuned the angle; failing
     *  that, of the later rounds of finished centrings with no long-way move. */
    private fun medianOrdinaryRotateSeconds(report: CentringReport): Double? {
        // A rotate round qualifies when every move is under 1°. A rotate round with no moves also
        // passes, because `all` on an empty list is true.
        val ordinary = report.centrings.flatMap { anatomy ->
            anatomy.rounds.filter { round -> round.kind == CentringRoundKind.ROTATE && round.rotatorMoves.all { move -> abs(move.relativeMoveDeg) < 1.0 } }
        }
        // When the preferred sample yields a median, it is returned at once and the fallback is
        // skipped.
        OverheadSampleStats.summarize(ordinary.map { it.duration }).medianSec?.let { return it }
        // Fallback sample: rounds after the first (index > 0) in finished centrings that recorded
        // a solve result and made no long-way move.
        val solved = report.centrings.filter { it.outcome == SpanOutcome.FINISHED }.flatMap { anatomy ->
            anatomy.rounds.filter { round -> round.index > 0 && round.solveSucceeded != null && round.rotatorMoves.none { Comparison.isMeridianFlip(it) } }
        }
        return OverheadSampleStats.summarize(solved.map { it.duration }).medianSec
    }

    /** Mechanical Range Start values that keep the range edge at least 10°
     *  from every target, from the offset between the sky angles and the
     *  mechanical angles the log states. */
    fun rotatorRangeStart(report: CentringReport): RotatorRangeStartRemedy {
        // Each sample is a mechanical angle minus the sky angle the rotator was sent to, taken mod
        // 180.
        val offsets = ArrayList<Double>()
        // Linked maps keep first-seen target order, so the targets and notes follow the report's
        // order.
        val mechanicalByTarget = LinkedHashMap<String, MutableList<Double>>()
        val skyByTarget = LinkedHashMap<String, Double>()
        for (anatomy in report.centrings) {
            // Centrings without a target all share one key, so their angles merge.
            val target = anatomy.target ?: "(no target)"
            // The double modulo maps negative angles into [0, 180): −30 becomes 150. A later
            // centring of the same target overwrites the earlier sky angle.
            anatomy.positionAngleDeg?.let { skyByTarget[target] = (it % 180.0 + 180.0) % 180.0 }
            val moves = anatomy.rounds.flatMap { it.rotatorMoves }
            for (angle in anatomy.mechanicalTargetAngles) {
                // Mechanical angles are normalised into [0, 360) the same way: −10 becomes 350.
                mechanicalByTarget.getOrPut(target) { ArrayList() }.add((angle % 360.0 + 360.0) % 360.0)
            }
            for (reading in anatomy.mechanicalTargets) {
                // Each mechanical reading pairs with the latest rotator move logged before it in
                // sequence order. That move's current angle plus its relative move is the sky
                // angle being targeted.
                val move = moves.lastOrNull { it.sequence < reading.sequence }
                if (move != null) {
                    val skyTarget = move.currentDeg + move.relativeMoveDeg
                    // Example: a mechanical reading of 200° for a sky target of 35° gives 165 mod
                    // 180 = 165°.
                    offsets.add(((reading.mechanicalDegrees - skyTarget) % 180.0 + 180.0) % 180.0)
                }
            }
        }
        // The offset is null when there are no samples or when the samples cancel out.
        val offset = axialMean(offsets)
        val targets = skyByTarget.map { (target, sky) ->
            val mechanical = offset?.let { ((sky + it) % 180.0 + 180.0) % 180.0 }
            // Repeated readings of one target collapse into clusters, so several sightings of the
            // same angle count once.
            RangeTarget(target, sky, mechanical, clusterAngles(mechanicalByTarget[target] ?: emptyList()))
        }

        // Smallest distance from the range edge at this start to any target.
        fun clearance(start: Int): Double = targets.minOf { Comparison.axialDistance(it.mechanicalMod180Deg!!, start.toDouble()) }

        // A target seen at a single mechanical angle must stay in the start's half range.
        fun keepsMechanicalAngles(start: Int): Boolean = targets.all { target ->
            val seen = target.observedMechanicalDeg
            // The observed angle must fall in [start, start + 180). For a start of 100°, an angle
            // of 250° gives 150 and is kept, while 300° gives 200 and is rejected.
            seen.size != 1 || ((seen[0] - start) % 360.0 + 360.0) % 360.0 < 180.0
        }

        // These are the raw, unclustered mechanical angles of every target.
        val observed = mechanicalByTarget.values.flatten()
        val currentStarts = if (observed.isEmpty()) {
            emptyList()
        } else {
            // A start is kept when every observed angle lies between start − 0.5° and start +
            // 180.5°. For a start of 100°, 99.6° and 280.4° pass, but 281° does not.
            toRanges((0 until 360).filter { start -> observed.all { ((it - start + 0.5) % 360.0 + 360.0) % 360.0 <= 181.0 } })
        }
        val notes = ArrayList<String>()
        // Starts are computed only when the offset is known and at least one target has a sky
        // angle.
        if (offset != null && targets.isNotEmpty()) {
            // Only whole-degree starts from 0 to 359 are scanned.
            val acceptable = (0 until 360).filter { clearance(it) >= 10.0 && keepsMechanicalAngles(it) }
            val bestClearance = acceptable.maxOfOrNull { clearance(it) }
            // The 1e-9 slack keeps every start tied for the widest clearance despite
            // floating-point noise.
            val bestStarts = if (bestClearance == null) emptyList() else acceptable.filter { clearance(it) >= bestClearance - 1e-9 }
            for (target in targets) {
                if (target.observedMechanicalDeg.isEmpty()) {
                    notes.add("${target.target}: the log states no mechanical angle for it, so whether a start keeps its angle is not checked.")
                    continue
                }
                if (target.observedMechanicalDeg.size > 1) {
                    // The landing angle is shown for the first best start only.
                    val landing = bestStarts.firstOrNull()?.let { landingAngle(it, target.mechanicalMod180Deg!!) }
                    val angles = target.observedMechanicalDeg.joinToString(" and ") { "${formatOneDecimal(it)}°" }
                    val landingNote = landing?.let { " (a start of ${bestStarts.first()}° lands it at ${formatOneDecimal(it)}°)" } ?: ""
                    notes.add("${target.target} sat on the range edge: the log shows it at mechanical $angles; it can keep only one of them$landingNote.")
                }
            }
            if (currentStarts.isNotEmpty()) {
                // The clearance is measured at the lower bound of the first current-start range
                // only.
                val edge = clearance(currentStarts.first().fromDeg)
                notes.add("The mechanical angles the log states fit a current start of " +
                    currentStarts.joinToString(" or ") { range ->
                        if (range.fromDeg == range.toDeg) "${range.fromDeg}°" else "${range.fromDeg}°–${range.toDeg}°"
                    } + ", whose edge is ${formatOneDecimal(edge)}° from the nearest target.")
            }
            // Acceptable starts are collapsed into runs of consecutive degrees for display, while
            // `bestStarts` stays a list of single degrees.
            return RotatorRangeStartRemedy(offset, offsets.size, currentStarts, targets, 10.0, toRanges(acceptable), bestStarts, bestClearance, notes)
        }
        // This point is reached when the offset is null or when no target has a sky angle.
        notes.add("The log states no mechanical rotator angle, so no start can be computed from it.")
        return RotatorRangeStartRemedy(null, 0, currentStarts, targets, 10.0, emptyList(), emptyList(), null, notes)
    }

    /** Where an angle ends up, mod 180 within the half range beginning at start. */
    private fun landingAngle(start: Int, angle: Double): Double = (start + ((angle - start) % 180.0 + 180.0) % 180.0) % 360.0

    /** Circular mean of angles with a 180° period. */
    private fun axialMean(angles: List<Double>): Double? {
        if (angles.isEmpty()) return null
        val x = angles.sumOf { cos(it * PI / 90.0) }
        val y = angles.sumOf { sin(it * PI / 90.0) }
        // Angles that cancel exactly, such as 0° and 90°, have no defined mean, so null is
        // returned.
        if (abs(x) < 1e-12 && abs(y) < 1e-12) return null
        return (atan2(y, x) * 90.0 / PI % 180.0 + 180.0) % 180.0
    }

    /** Merges angles within 2° of a cluster's first angle and returns each
     *  cluster's circular mean, sorted. */
    private fun clusterAngles(angles: List<Double>): List<Double> {
        val clusters = ArrayList<MutableList<Double>>()
        for (angle in angles) {
            // This is the signed circular difference in [−180, 180]: 359° against 1° gives −2 and
            // joins the cluster. Each angle is compared with a cluster's first angle only.
            val cluster = clusters.firstOrNull { abs((it[0] - angle + 540.0) % 360.0 - 180.0) <= 2.0 }
            if (cluster != null) {
                cluster.add(angle)
            } else {
                clusters.add(mutableListOf(angle))
            }
        }
        // Each cluster's mean uses the ordinary 360° period, normalised to [0, 360) before
        // sorting.
        return clusters.map { cluster ->
            val x = cluster.sumOf { cos(Math.toRadians(it)) }
            val y = cluster.sumOf { sin(Math.toRadians(it)) }
            (Math.toDegrees(atan2(y, x)) + 360.0) % 360.0
        }.sorted()
    }

    /** Runs of consecutive degrees, with a run through 359° joined to one from 0°. */
    private fun toRanges(degrees: List<Int>): List<StartInterval> {
        if (degrees.isEmpty()) return emptyList()
        // A full circle has no seam, so it becomes one range, 0–359.
        if (degrees.size == 360) return listOf(StartInterval(0, 359))
        val ranges = ArrayList<StartInterval>()
        var start = -1
        // Starting `previous` at −2 makes the first degree, even 0, always open a new run.
        var previous = -2
        // The sorted set orders the degrees and drops duplicates.
        for (degree in degrees.toSortedSet()) {
            if (degree != previous + 1) {
                if (start >= 0) ranges.add(StartInterval(start, previous))
                start = degree
            }
            previous = degree
        }
        ranges.add(StartInterval(start, previous))
        // A run ending at 359 and one starting at 0 are one run across the seam. For {0–2,
        // 350–359}, the merged range is 350–2, so `fromDeg` exceeds `toDeg`.
        if (ranges.size > 1 && ranges.first().fromDeg == 0 && ranges.last().toDeg == 359) {
            // The wrapped range goes first, followed by the runs between the two merged ends.
            return listOf(StartInterval(ranges.last().fromDeg, ranges.first().toDeg)) + ranges.subList(1, ranges.size - 1)
        }
        return ranges
    }

    private fun rotatorToleranceFinding(report: CentringReport, nights: Int): ReductionRecommendation? {
        // Fine rounds exclude the first round and keep rotate rounds whose every move is under 1°
        // and not a long-way move.
        val fineRounds = report.centrings.flatMap { anatomy ->
            anatomy.rounds.filter { round ->
                round.index > 0 && round.kind == CentringRoundKind.ROTATE &&
                    round.rotatorMoves.all { abs(it.relativeMoveDeg) < 1.0 && !Comparison.isMeridianFlip(it) }
            }.map { anatomy to it }
        }
        val errors = fineRounds.mapNotNull { it.second.rotationErrorDeg }
        // Fewer than five logged errors are too few for a percentile, so no finding is made.
        if (errors.size < 5) return null
        // This is the 75th percentile of residual rotation errors in degrees, even though the
        // field is named for seconds.
        val p75 = OverheadSampleStats.summarize(errors).p75Sec!!
        val current = report.rotatorToleranceDeg
        val proposed = rotatorTolerances.firstOrNull { it >= p75 } ?: return null
        // Only a looser tolerance is ever proposed. If the current setting already meets the rung,
        // there is no finding.
        if (current != null && proposed <= current) return null
        // These are the rounds whose largest correction falls under the proposal, which it would
        // have skipped.
        val below = fineRounds.filter { (_, round) -> round.rotatorMoves.maxOf { abs(it.relativeMoveDeg) } < proposed }
        if (below.isEmpty()) return null
        val summary = "${below.size} rotator corrections smaller than $proposed°; after a fine correction the next solve still read an error of up to ${"%.3f".format(p75)}° (p75 of ${errors.size})"
        val action = "Rotator tolerance ${current?.let { "$it°" } ?: "(not logged)"} → $proposed° in NINA's Center and Rotate (plate-solving settings). Each correction below $proposed° cost a rotate-and-solve round."
        val caveat = "Frames would sit up to $proposed° from the planned angle instead of ${current?.let { "$it°" } ?: "today's tolerance"}. NightFront reports the trade-off; it does not decide it."
        val evidence = below.take(8).map { (anatomy, round) ->
            val move = round.rotatorMoves.first()
            ReductionEvidence(move.timestamp,
                "${formatTime(move.timestamp)} ${anatomy.target ?: "(no target)"}: corrected ${"%.4f".format(move.relativeMoveDeg)}°, round ${formatWhole(round.duration)} s")
        }
        // The arguments are: unit, current, proposed, p75, sample size and the number of rounds
        // saved.
        val change = ToleranceRemedy("°", current, proposed, p75, errors.size, below.size)
        return ReductionRecommendation(ReductionRule.ROTATOR_TOLERANCE,
            below.size,
            below.map { it.first.night }.distinct().size,
            nights,
            below.sumOf { it.second.duration } / 60.0,
            summary,
            action,
            caveat,
            evidence,
            tolerance = change)
    }

    private fun centringToleranceFinding(report: CentringReport, nights: Int): ReductionRecommendation? {
        // Each re-slew round is paired with the position error of the round just before it, which
        // is what triggered it.
        val reslews = report.centrings.flatMap { anatomy ->
            anatomy.rounds.zipWithNext().mapNotNull { (previous, next) ->
                val error = previous.positionErrorArcmin
                if (next.kind == CentringRoundKind.RESLEW && error != null) Reslew(anatomy, next, error) else null
            }
        }
        // These are the re-slew rounds' own errors (the residual after re-slewing). They set the
        // p75, while `errorArcmin` decides which re-slews the proposal saves.
        val errors = reslews.mapNotNull { it.round.positionErrorArcmin }
        if (errors.size < 5) return null
        val p75 = OverheadSampleStats.summarize(errors).p75Sec!!
        val current = report.centeringThresholdArcmin
        // Example: a p75 of 0.7′ proposes 1.0′. With a current value of 0.5′, re-slews triggered
        // by errors under 1.0′ are counted.
        val proposed = centringTolerances.firstOrNull { it >= p75 } ?: return null
        if (current != null && proposed <= current) return null
        val below = reslews.filter { it.errorArcmin < proposed }
        if (below.isEmpty()) return null
        val summary = "${below.size} re-slews for a pointing error under $proposed′; after a re-slew the next solve still read up to ${formatTwoDecimals(p75)}′ (p75 of ${errors.size})"
        val action = "Centring tolerance ${current?.let { "$it′" } ?: "(not logged)"} → $proposed′ in NINA's plate-solving settings."
        val caveat = "Targets would be centred to within $proposed′ instead of ${current?.let { "$it′" } ?: "today's tolerance"}. NightFront reports the trade-off; it does not decide it."
        val evidence = below.take(8).map { reslew ->
            ReductionEvidence(reslew.round.start,
                "${formatTime(reslew.round.start)} ${reslew.centring.target ?: "(no target)"}: error ${formatTwoDecimals(reslew.errorArcmin)}′, round ${formatWhole(reslew.round.duration)} s")
        }
        val change = ToleranceRemedy("′", current, proposed, p75, errors.size, below.size)
        return ReductionRecommendation(ReductionRule.CENTRING_TOLERANCE,
            below.size,
            below.map { it.centring.night }.distinct().size,
            nights,
            below.sumOf { it.round.duration } / 60.0,
            summary,
            action,
            caveat,
            evidence,
            tolerance = change)
    }

    /** Rounds that a combined rotation-and-position correction would have
     *  saved: switches between rotate and re-slew rounds, less one. */
    fun countAlternations(anatomy: CentringAnatomy): Int {
        // The first round is skipped, and kinds other than rotate and re-slew are dropped, so they
        // do not break a run.
        val kinds = anatomy.rounds.filter { it.index > 0 }.mapNotNull { round ->
            when (round.kind) {
                CentringRoundKind.ROTATE -> 'R'
                CentringRoundKind.RESLEW -> 'P'
                else -> null
            }
        }
        // Example: R, P, R, P has three switches, so 2 is returned. R, P and R, R, P each return
        // 0.
        return (kinds.zipWithNext().count { (first, second) -> first != second } - 1).coerceAtLeast(0)
    }

    private fun alternatingCorrectionFinding(report: CentringReport, nights: Int): ReductionRecommendation? {
        // Only finished centrings count.
        val alternating = report.centrings.filter { it.outcome == SpanOutcome.FINISHED && countAlternations(it) > 0 }
        if (alternating.isEmpty()) return null
        // With no median round duration, the cost cannot be estimated, so no finding is made.
        val median = report.solveRoundSec.medianSec ?: return null
        val rounds = alternating.sumOf { countAlternations(it) }
        val summary = "${alternating.size} centrings alternated rotation and position corrections; $rounds rounds could have been combined at a median ${formatWhole(median)} s a round"
        val action = "NINA's Center and Rotate corrects rotation and position in separate rounds. NightFront knows of no NINA setting that combines the two, so this is reported only."
        val evidence = alternating.take(8).map { anatomy ->
            ReductionEvidence(anatomy.start,
                "${formatTime(anatomy.start)} ${anatomy.target ?: "(no target)"}: " +
                    anatomy.rounds.filter { it.index > 0 }.joinToString(", ") { it.kind.name.lowercase(Locale.ROOT) })
        }
        return ReductionRecommendation(ReductionRule.SEPARATE_CORRECTION_ROUNDS,
            rounds,
            alternating.map { it.night }.distinct().size,
            nights,
            rounds * median / 60.0,
            summary,
            action,
            null,
            evidence)
    }

    private fun failedSolveFinding(reports: List<NightLogAnalyzer>, report: CentringReport, nights: Int): ReductionRecommendation? {
        // Two or more failed solves in one centring count as a loop.
        val looping = report.centrings.filter { it.failedSolves >= 2 }
        if (looping.isEmpty()) return null
        // A centring counts as interrupted when any log has a point time inside its span, with
        // both ends included.
        val duringInterrupt = looping.count { anatomy ->
            reports.any { log -> log.pointTimes.any { !it.isBefore(anatomy.start) && !it.isAfter(anatomy.end) } }
        }
        val exposure = report.solveExposureSec
        // Only the failed-solve rounds themselves count toward minutes, not the centring's other
        // rounds.
        val failedSeconds = looping.sumOf { anatomy ->
            anatomy.rounds.filter { it.kind == CentringRoundKind.FAILED_SOLVE }.sumOf { it.duration }
        }
        val summary = "${looping.size} centrings with two or more failed plate solves" +
            (if (duringInterrupt > 0) "; $duringInterrupt of them during an unsafe-weather interrupt" else "")
        val action = "NINA's log names no cause beyond \"Platesolve failed\". Check the solve frame${exposure?.let { " (${formatWhole(it)} s)" } ?: ""}, the plate solver's own log, and the sky at those times."
        val evidence = looping.take(8).map { anatomy ->
            ReductionEvidence(anatomy.start, "${formatTime(anatomy.start)} ${anatomy.target ?: "(no target)"}: ${anatomy.failedSolves} failed solves")
        }
        return ReductionRecommendation(ReductionRule.FAILED_SOLVE_LOOP,
            looping.sumOf { it.failedSolves },
            looping.map { it.night }.distinct().size,
            nights,
            failedSeconds / 60.0,
            summary,
            action,
            null,
            evidence)
    }

    /** Filter-change autofocus runs that finished within an hour after the
     *  night's startup focus and before its first frame. */
    private fun startupFilterAutofocusFinding(cadence: AutofocusCadence, nights: Int): ReductionRecommendation? {
        val startups = cadence.runs.filter { it.cause == AutofocusTrigger.STARTUP && it.imagingNight }
        // The startup run must start strictly before the filter-change run and no more than 60
        // minutes earlier. For a startup at 21:00, a run at 22:00 counts, but one at 22:01 does
        // not.
        val repeats = cadence.runs.filter { run ->
            run.cause == AutofocusTrigger.FILTER_CHANGE && run.imagingNight && !run.midNight && run.outcome == SpanOutcome.FINISHED &&
                startups.any { it.night == run.night && it.start.isBefore(run.start) && !it.start.plusMinutes(60L).isBefore(run.start) }
        }
        if (repeats.isEmpty()) return null
        val durations = repeats.map { it.durationSec }
        val affectedNights = repeats.map { it.night }.distinct().size
        // Runs this finding counts are also counted by the filter-offset finding, so their minutes
        // appear in both.
        val summary = "On $affectedNights of $nights imaging nights a filter-change autofocus ran after the startup focus and before the first frame (median ${formatWhole(OverheadSampleStats.summarize(durations).medianSec!!)} s)"
        val action = "Run the startup focus through the filter the first target opens with (or open the night on the startup focus's filter), so NINA's filter-change autofocus does not focus a second time before the first frame."
        val evidence = repeats.take(8).map { run ->
            ReductionEvidence(run.start, "${formatTime(run.start)}: ${run.filter ?: "filter change"}, ${formatWhole(run.durationSec)} s")
        }
        return ReductionRecommendation(ReductionRule.STARTUP_FILTER_AUTOFOCUS,
            repeats.size,
            affectedNights,
            nights,
            durations.sum() / 60.0,
            summary,
            action,
            null,
            evidence)
    }

    /** LIGHT frames interrupted as the last frame of their night, with no
     *  unsafe-weather interrupt within a minute of the interruption. */
    private fun endOfNightKillFinding(reports: List<NightLogAnalyzer>, nights: Int): ReductionRecommendation? {
        // This maps each observing night to the latest frame start across all logs.
        val lastFrameStart = HashMap<LocalDate, LocalDateTime>()
        for (log in reports) {
            for (frame in log.sortedItems) {
                val night = NightDate.observingNight(frame.start)
                val latest = lastFrameStart[night]
                // Equal or earlier starts are skipped, so only a strictly later start replaces the
                // stored one.
                if (latest != null && !frame.start.isAfter(latest)) continue
                lastFrameStart[night] = frame.start
            }
        }
        // A frame is kept when it was interrupted, holds its night's latest start, and no point
        // time in its own log lies within 60 s of its end.
        val killed = reports.flatMap { log ->
            log.sortedItems.filter { frame ->
                frame.outcome == SpanOutcome.INTERRUPTED && lastFrameStart[NightDate.observingNight(frame.start)] == frame.start &&
                    log.pointTimes.none { abs(secondsBetween(it, frame.end)) <= 60.0 }
            }
        }.filter { it.durationSeconds > 0.5 }
        if (killed.isEmpty()) return null
        val summary = "${killed.size} nights ended by interrupting a LIGHT frame already under way (no unsafe-weather interrupt), its exposure time discarded"
        val action = "The sequence's end-of-night condition interrupts a frame begun before it. Stop starting frames that cannot finish before that time (a loop that checks the time left before each exposure), or end the night when the last frame finishes. NightFront's own plan lets a frame begun before dawn run to completion."
        val evidence = killed.take(8).map { frame ->
            ReductionEvidence(frame.end,
                "${formatTime(frame.end)} ${frame.enclosingTarget ?: "(no target)"}: interrupted ${formatWhole(frame.durationSeconds)} s into a ${formatWhole(frame.exposure?.exposureSec ?: 0.0)} s frame")
        }
        return ReductionRecommendation(ReductionRule.END_OF_NIGHT_KILL,
            killed.size,
            killed.map { NightDate.observingNight(it.start) }.distinct().size,
            nights,
            killed.sumOf { it.durationSeconds } / 60.0,
            summary,
            action,
            null,
            evidence)
    }

    /** Nights with three or more failed autofocus runs. */
    private fun repeatedFailedAutofocusFinding(cadence: AutofocusCadence, nights: Int): ReductionRecommendation? {
        // Failures of every trigger cause count, grouped by night. A night needs at least three to
        // qualify.
        val failedByNight = cadence.runs.filter { it.outcome == SpanOutcome.FAILED }
            .groupBy { it.night }
            .filter { it.value.size >= 3 }
        if (failedByNight.isEmpty()) return null
        val failed = failedByNight.values.flatten()
        // The summary lists every qualifying night, while the evidence is cut to eight runs.
        val summary = failedByNight.entries.joinToString("; ") { "${it.key}: ${it.value.size} failed autofocus runs" }
        val action = "A trigger kept firing an autofocus that kept failing. Check those nights (cloud, the focuser, star detection) and consider stopping the sequence from refocusing after repeated failures."
        val evidence = failed.take(8).map { run ->
            ReductionEvidence(run.start, "${formatTime(run.start)}: ${run.cause.label}, failed after ${formatWhole(run.durationSec)} s")
        }
        return ReductionRecommendation(ReductionRule.REPEATED_FAILED_AUTOFOCUS,
            failed.size,
            failedByNight.size,
            nights,
            failed.sumOf { it.durationSec } / 60.0,
            summary,
            action,
            null,
            evidence)
    }

    private fun filterChangeAutofocusFinding(reports: List<NightLogAnalyzer>, cadence: AutofocusCadence, nights: Int): ReductionRecommendation? {
        // All filter-change runs on imaging nights count, whatever their outcome.
        val runs = cadence.runs.filter { it.cause == AutofocusTrigger.FILTER_CHANGE && it.imagingNight }
        if (runs.isEmpty()) return null
        val durations = runs.map { it.durationSec }
        val affectedNights = runs.map { it.night }.distinct().size
        // This counts every run before the first frame, without the startup finding's one-hour
        // window or finished-only rule, so it can exceed that finding's count.
        val beforeFirstFrame = runs.count { !it.midNight }
        val filters = runs.mapNotNull { it.filter }.distinct().sorted()
        val unfinished = runs.count { it.outcome != SpanOutcome.FINISHED }
        val summary = buildString {
            append("NINA's filter-change autofocus trigger")
            if (filters.isNotEmpty()) {
                append(" (${filters.joinToString(", ")})")
            }
            append(" ran an autofocus ${runs.size} time${if (runs.size == 1) "" else "s"} on $affectedNights of $nights imaging nights ")
            // `affectedNights` is at least 1 here because `runs` is not empty. For 9 runs over 3
            // nights, the rate is 3.0.
            append("(median ${formatWhole(OverheadSampleStats.summarize(durations).medianSec!!)} s each, ${formatOneDecimal(runs.size.toDouble() / affectedNights)} per night it fired on)")
            if (unfinished > 0) {
                append("; $unfinished of them did not finish")
            }
            if (beforeFirstFrame > 0) {
                append("; $beforeFirstFrame ran before the night's first frame, so ${if (beforeFirstFrame == 1) "it is" else "they are"} ")
                append("also counted under \"${ReductionRule.STARTUP_FILTER_AUTOFOCUS.title}\"")
            }
            append('.')
        }
        val caveat = "An offset is a fixed number of steps from the reference filter's focus; if a filter's real offset moves (with temperature, or a filter set that is not parfocal enough), its frames can sit slightly out of focus until the next autofocus. NINA's temperature and HFR triggers still refocus, through the reference filter once it is flagged as the autofocus filter. NightFront does not decide this trade."
        val action = "Use NINA's filter offsets instead of focusing on every filter change. In Options › Equipment › Filter Wheel, give each filter its focus offset (the NightFront plugin's Filter Offsets instruction can measure them), turn on Use filter offsets, and take the autofocus-after-filter-change trigger out of the sequence at the same time (keep it until then: out earlier, a filter change gets no refocus at all). Once every filter has an offset, turn the plugin's Manage filter offsets off and flag the reference filter (usually L) as the autofocus filter, so every autofocus runs through the filter with the most stars and NINA moves the focuser by the difference of the stored offsets when the filter changes; while the plugin is still measuring, leave no filter flagged and Manage on, and every few months reverse that to re-check the offsets. These runs and their minutes go away. In NightFront, this config's Autofocus on filter change switch can then be turned off and Min Exposures Before Filter Change relaxed (on System › Overheads; nothing here changes them). With no autofocus on a filter change, a round-robin sequence — a few frames per filter before switching — costs no focus runs, which lets dithers be spread across the filters rather than repeated in each filter's block."
        val evidence = runs.take(8).map { run ->
            val status = if (run.outcome != SpanOutcome.FINISHED) " (${run.outcome.name.lowercase(Locale.ROOT)})" else ""
            ReductionEvidence(run.start, "${formatTime(run.start)}: ${run.filter ?: "filter change"}, ${formatWhole(run.durationSec)} s$status")
        }
        // The estimate reads every report, independently of which runs were counted above.
        val estimate = filterOffsetEstimate(reports)
        return ReductionRecommendation(ReductionRule.FILTER_OFFSETS,
            runs.size,
            affectedNights,
            nights,
            durations.sum() / 60.0,
            summary,
            action,
            caveat,
            evidence,
            filterOffsets = estimate)
    }

    /** Events of one type logged inside an instruction run. */
    private inline fun <reified T : NinaEvent> eventsDuring(report: NightLogAnalyzer, run: NinaSpan): List<T> =
        report.markers
            .filter { it is T && it.seq > run.seq && !report.addElapsed(run, it.seq, it.at).isAfter(run.end) }
            .map { it as T }

    /** Finished autofocus runs with the position they settled at and the
     *  filter most captured before they succeeded (the latest of a tie). */
    fun autofocusResults(report: NightLogAnalyzer): List<FocusResult> {
        // Finished RunAutofocus items are sorted by start, so consecutive results are adjacent
        // runs in time.
        return report.unlinkedItems
            .filter { it.nodeClass == "RunAutofocus" && it.outcome == SpanOutcome.FINISHED }
            .sortedBy { it.start }
            .mapNotNull { run ->
                val succeeded = eventsDuring<NinaAutofocusSucceeded>(report, run).lastOrNull() ?: return@mapNotNull null
                // The settled position is the last focuser move logged before that success event.
                val settled = eventsDuring<NinaFocuserMove>(report, run).lastOrNull { it.seq < succeeded.seq } ?: return@mapNotNull null
                val filters = eventsDuring<NinaCaptureStarted>(report, run)
                    .filter { it.seq < succeeded.seq }
                    .mapNotNull { it.filter }
                if (filters.isEmpty()) return@mapNotNull null
                // Filters are tallied, and the last filter captured with the top count wins. For
                // L, R, L, R, both have 2, so R is chosen.
                val counts = filters.groupingBy { it }.eachCount()
                val most = counts.values.max()
                val filter = filters.last { counts.getValue(it) == most }
                FocusResult(run.start, run.end, filter, settled.position, succeeded.temperatureC)
            }
    }

    /** Filter focus offsets against a reference filter, from consecutive
     *  autofocus runs through different filters on the same night, at most
     *  15 minutes apart and within 1 °C of each other. */
    fun filterOffsetEstimate(reports: List<NightLogAnalyzer>): FilterOffsetEstimate {
        // Results stay per log, so pairs never cross logs.
        val resultsPerLog = reports.map { autofocusResults(it) }
        val pairs = ArrayList<OffsetPair>()
        var timeOnlyPairs = 0
        for (results in resultsPerLog) {
            // Only runs adjacent in time are paired, not every pair of runs on a night.
            for ((first, second) in results.zipWithNext()) {
                if (first.filter == second.filter || NightDate.observingNight(first.start) != NightDate.observingNight(second.start)) continue
                val gap = secondsBetween(first.end, second.start)
                // The gap runs from the first run's end to the second's start and must be 0–900 s.
                // Overlapping runs are skipped.
                if (gap < 0.0 || gap > 900.0) continue
                // A temperature difference is checked only when both runs logged one. Otherwise
                // the pair is kept and counted as matched on time alone.
                if (first.temperatureC != null && second.temperatureC != null) {
                    if (abs(second.temperatureC - first.temperatureC) > 1.0) continue
                } else {
                    timeOnlyPairs++
                }
                // The delta is the second position minus the first. L settling at 5000 and then R
                // at 5120 gives L→R = +120.
                pairs.add(OffsetPair(first.filter, second.filter, second.position - first.position))
            }
        }
        val notes = ArrayList<String>()
        if (pairs.isEmpty()) {
            notes.add(if (resultsPerLog.all { it.isEmpty() })
                "The logs do not show where each autofocus settled (NINA's focuser lines), so the offsets cannot be estimated here; NINA's own offset calculator measures them."
            else
                "No two successful autofocus runs through different filters fall within 15 minutes and ${formatOneDecimal(1.0)} °C of each other, so the offsets cannot be estimated here; NINA's own offset calculator measures them.")
            // The 15-minute and 1 °C windows are echoed in the result with no offsets.
            return FilterOffsetEstimate(null, emptyList(), 0, 15L, 1.0, notes)
        }
        // Visits count how many pairs each filter appears in, at either end.
        val visits = pairs.flatMap { listOf(it.from, it.to) }.groupingBy { it }.eachCount()
        // A luminance filter is the reference when there is one, else the most visited filter.
        val reference = luminanceFilterNames.firstNotNullOfOrNull { name ->
            visits.keys.sorted().firstOrNull { it.equals(name, ignoreCase = true) }
        } ?: visits.entries.sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key }).first().key
        val deltas = HashMap<String, MutableList<Int>>()
        var unrelatedPairs = 0
        for (pair in pairs) {
            // Every delta is stored as the filter's position minus the reference's. R→L with −118
            // becomes R = +118.
            if (reference == pair.from) {
                deltas.getOrPut(pair.to) { ArrayList() }.add(pair.delta)
                continue
            }
            if (reference == pair.to) {
                deltas.getOrPut(pair.from) { ArrayList() }.add(-pair.delta)
                continue
            }
            // Pairs not involving the reference are counted and left out.
            unrelatedPairs++
        }
        val offsets = deltas.entries.sortedBy { it.key }.map { (filter, values) ->
            val sorted = values.sorted()
            // Each filter's offset is the median of its deltas, rounded to whole focuser steps.
            val median = OverheadSampleStats.percentile(sorted.map { it.toDouble() }, 0.5)
            // The sample count, minimum and maximum let the reader judge spread.
            FilterOffset(filter, Math.round(median).toInt(), values.size, sorted.first(), sorted.last())
        }
        if (unrelatedPairs > 0) {
            notes.add("$unrelatedPairs pair${if (unrelatedPairs == 1) "" else "s"} between two filters other than $reference not used.")
        }
        if (timeOnlyPairs > 0) {
            notes.add("$timeOnlyPairs pair${if (timeOnlyPairs == 1) "" else "s"} with no temperature logged, matched on time alone.")
        }
        // These are filters that appear only in pairs that did not involve the reference.
        val unestimated = visits.keys.filter { it != reference && !deltas.containsKey(it) }.sorted()
        if (unestimated.isNotEmpty()) {
            notes.add("No estimate for ${unestimated.joinToString(", ")}: never focused close beside $reference.")
        }
        // The pair count reported is only the pairs that contributed to an offset.
        return FilterOffsetEstimate(reference, offsets, pairs.size - unrelatedPairs, 15L, 1.0, notes)
    }

    /**
     * One successful autofocus run: its span, majority filter, settled focuser position and the
     * temperature from its success event, or null when none was logged.
     */
    data class FocusResult(val start: LocalDateTime, val end: LocalDateTime, val filter: String, val position: Int, val temperatureC: Double?)

    /**
     * `delta` is the `to` filter's settled position minus the `from` filter's, in focuser steps.
     */
    private data class OffsetPair(val from: String, val to: String, val delta: Int)

    /** A re-slew round and the pointing error of the solve before it. */
    private class Reslew(val centring: CentringAnatomy, val round: CentringRound, val errorArcmin: Double)
}
