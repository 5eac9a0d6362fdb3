/*
 * Analyses NINA Center-and-Rotate spans from night log analyzers. summarizeTarget takes the
 * markers inside one span, cuts them into rounds that each end at an accepted plate-solve
 * endpoint, and has buildMoveRecord classify each round. It then gathers the span's counts and
 * settings into a CentringAnatomy. summarizeNights runs this over every CenterAndRotate span of
 * each analyzer, sorts the results by start time, and turns the finished ones into per-night,
 * per-centring and per-round-kind statistics. axialDistance supplies the modulo-180° angle
 * comparison used by isMeridianFlip and by each round's rotation error.
 */
package com.taldarix.nightfront.ninalog

import java.time.LocalDate
import java.time.LocalDateTime
import kotlin.math.abs
import kotlin.math.min

/** Centring analysis of NINA Center-and-Rotate spans. */
object Comparison {
    /** The shortest distance between two angles taken modulo 180°, symmetric under input order. */
    fun axialDistance(a: Double, b: Double): Double {
        // Kotlin's % keeps the sign of the dividend, so adding 180 and reducing again puts diff in
        // [0, 180). For example, a=10 and b=350 give -340 % 180 = -160, then 20.
        val diff = ((a - b) % 180.0 + 180.0) % 180.0
        // Folds the result into [0, 90], so angles 170° apart measure 10°.
        return min(diff, 180.0 - diff)
    }

    /** Whether this rotator move looks like a meridian flip: at least 170° of travel between
     *  angles that agree within 5° modulo 180°. */
    fun isMeridianFlip(move: RotatorMove): Boolean =
        abs(move.relativeMoveDeg) >= 170.0 &&
            axialDistance(move.currentDeg, move.targetDeg) <= 5.0

    /**
     * Splits one Center-and-Rotate span into rounds, each ending at a plate-solve endpoint
     * found after the span's first capture.
     */
    fun summarizeTarget(
        ops: NightLogAnalyzer,
        span: NinaSpan,
        flipped: Boolean,
    ): CentringAnatomy {
        // A marker belongs to the span only if it follows the span in sequence and is stamped no
        // later than the span's end, which is inclusive.
        val window = ops.markers.filter { it.seq > span.seq && !it.at.isAfter(span.end) }
        // When the window has no capture this is null, so no solve qualifies as an endpoint and
        // only the trailing round is built.
        val firstCaptureSeq = window.filterIsInstance<NinaCaptureStarted>().firstOrNull()?.seq

        val endpoints = buildList<NinaPlateSolve> {
            for (marker in window) {
                // Solves before the first capture are ignored.
                if (marker !is NinaPlateSolve || firstCaptureSeq == null ||
                    marker.seq < firstCaptureSeq
                ) continue
                // previous is the last accepted endpoint, not the last solve seen, so a skipped
                // failure is never compared against.
                val previous = lastOrNull()
                if (!marker.success && previous != null && !previous.success) {
                    // A failure within a second of another failure, with no capture between
                    // them, repeats that failure and is skipped.
                    val capturedBetween = window.any {
                        it is NinaCaptureStarted && it.seq > previous.seq && it.seq < marker.seq
                    }
                    // For example, two failed solves 0.8 s apart with no capture started between
                    // them count as one endpoint.
                    if (!capturedBetween && secondsBetween(previous.at, marker.at) <= 1.0) continue
                }
                add(marker)
            }
        }

        val centeringChecks = window.filterIsInstance<NinaCenteringCheck>()
        // Null when the span has no pointing, which leaves every round's rotation error null.
        val angleTarget = span.pointing?.positionAngleDeg

        val rounds: List<CentringRound> = buildList {
            // Round boundaries start at the span itself and then move to each endpoint in turn.
            var afterSeq = span.seq
            var fromAt = span.start
            endpoints.forEachIndexed { index, solve ->
                val roundEvents = window.filter { it.seq > afterSeq && it.seq <= solve.seq }
                // The last endpoint gets Long.MAX_VALUE, so any later centering check in the
                // window can become its obligation. Otherwise the obligation is the first check
                // between this solve and the next endpoint.
                val nextSeq = endpoints.getOrNull(index + 1)?.seq ?: Long.MAX_VALUE
                add(
                    buildMoveRecord(
                        index = index,
                        startAt = fromAt,
                        endAt = solve.at,
                        events = roundEvents,
                        endpoint = solve,
                        positionAngleDeg = angleTarget,
                        obligation = centeringChecks
                            .firstOrNull { it.seq > solve.seq && it.seq < nextSeq },
                    ),
                )
                afterSeq = solve.seq
                fromAt = solve.at
            }
            // Work after the final solve forms a round with no verdict. It is kept when no solve
            // ended the span at all, or when it moved the rotator or slewed the mount.
            val trailing = window.filter { it.seq > afterSeq }
            // With no endpoints, afterSeq is still span.seq, so trailing is the whole window. Its
            // index equals the number of rounds already added.
            if (endpoints.isEmpty() || trailing.any { it is RotatorMove || it is NinaMountSlew }) {
                add(
                    buildMoveRecord(
                        index = size,
                        startAt = fromAt,
                        endAt = span.end,
                        events = trailing,
                        endpoint = null,
                        positionAngleDeg = angleTarget,
                        obligation = null,
                    ),
                )
            }
        }

        // These totals cover the whole window, including markers before the first capture that no
        // endpoint counted.
        val rotatorMoves = window.filterIsInstance<RotatorMove>()
        val slews = window.count { it is NinaMountSlew }
        val captures = window.filterIsInstance<NinaCaptureStarted>()

        // failedSolves and solves count only accepted endpoints. The exposure is the most frequent
        // capture exposure, and on a tie maxByOrNull keeps the first count entry.
        return CentringAnatomy(
            start = span.start,
            end = span.end,
            night = NightDate.observingNight(span.start),
            target = span.enclosingTarget,
            positionAngleDeg = angleTarget,
            outcome = span.outcome,
            failureMessage = span.failureMessage,
            isFlip = flipped,
            failedSolves = endpoints.count { !it.success },
            slews = slews,
            solves = endpoints.size,
            rotations = rotatorMoves.size,
            rotatorToleranceDeg = rotatorMoves.firstNotNullOfOrNull { it.toleranceDeg },
            centeringThresholdArcmin = centeringChecks.firstNotNullOfOrNull { it.thresholdArcmin },
            solveExposureSec = captures.groupingBy { it.exposureSec }
                .eachCount().maxByOrNull { it.value }?.key,
            mechanicalTargets = window.filterIsInstance<RotatorMechanicalTarget>(),
            rangeAdjustments = window.filterIsInstance<RotatorTargetAdjusted>(),
            rounds = rounds,
        )
    }

    private fun buildMoveRecord(
        index: Int,
        startAt: LocalDateTime,
        endAt: LocalDateTime,
        events: List<NinaLogEvent>,
        endpoint: NinaPlateSolve?,
        positionAngleDeg: Double?,
        obligation: NinaCenteringCheck?,
    ): CentringRound {
        val moves = events.filterIsInstance<RotatorMove>()
        val slews = events.count { it is NinaMountSlew }
        // A slew counts as re-centring the mount only after round 0, whose slew is the initial
        // move.
        val mountCentered = index > 0 && slews > 0
        val failed = endpoint != null && !endpoint.success
        // The order of branches decides the kind. A successful round 0 is FIRST_MOVE even if it
        // rotated, and a failed solve outranks any move. For example, round 2 with a rotator move,
        // a slew and a good solve is ROTATE_AND_RESLEW. The trailing round has no endpoint, so it
        // is never FAILED_SOLVE.
        val kind = when {
            index == 0 && !failed -> CentringRoundKind.FIRST_MOVE
            failed -> CentringRoundKind.FAILED_SOLVE
            moves.isNotEmpty() && mountCentered -> CentringRoundKind.ROTATE_AND_RESLEW
            moves.isNotEmpty() -> CentringRoundKind.ROTATE
            mountCentered -> CentringRoundKind.RESLEW
            else -> CentringRoundKind.VERIFY
        }
        // Needs both the solved and the target angle. For example, solved 268° against target 90°
        // gives an error of 2°.
        val rotationError = endpoint?.positionAngleDeg?.let { actual ->
            positionAngleDeg?.let { target -> axialDistance(actual, target) }
        }
        return CentringRound(
            index = index,
            start = startAt,
            end = endAt,
            kind = kind,
            rotatorMoves = moves,
            slews = slews,
            solveSucceeded = endpoint?.success,
            rotationErrorDeg = rotationError,
            positionErrorArcmin = obligation?.distanceArcmin,
        )
    }

    /** Summarises every Center-and-Rotate span across the given logs. */
    fun summarizeNights(
        night: List<NightLogAnalyzer>,
        everyNight: Collection<LocalDate>,
    ): CentringReport {
        // The value from isWithinSafeWindow is passed on as the anatomy's flip flag.
        val anatomies = night.flatMap { ops ->
            ops.unlinkedItems
                .filter { it.nodeClass == "CenterAndRotate" }
                .map { span -> summarizeTarget(ops, span, ops.isWithinSafeWindow(span)) }
        }.sortedBy { it.start }

        val finished = anatomies.filter { it.outcome == SpanOutcome.FINISHED }
        // Every date in everyNight contributes a count, zero if it had no finished centring.
        // Finished spans on nights outside that collection are left out.
        val perNightStats = OverheadSampleStats.summarize(
            everyNight.map { day -> finished.count { it.night == day }.toDouble() },
        )
        // Rounds after the first that ended at a plate solve.
        val retries = finished.flatMap(CentringAnatomy::rounds)
            .filter { it.index > 0 && it.solveSucceeded != null }
        // Only finished spans feed these samples; the anatomies list keeps every outcome.
        val firstCenteringStats = OverheadSampleStats.summarize(finished.map { it.firstCenteringDuration })
        val totalTargetSeconds = finished.sumOf { it.durationSec }
        return CentringReport(
            centrings = anatomies,
            finished = finished.size,
            centringsPerNight = perNightStats,
            slewsPerCentring = CountStats.fromValues(finished.map { it.slews }),
            rotationsPerCentring = CountStats.fromValues(finished.map { it.rotations }),
            solvesPerCentring = CountStats.fromValues(finished.map { it.solves }),
            firstMoveSec = firstCenteringStats,
            reslewRoundSec = OverheadSampleStats.summarize(
                retries.filter { it.kind == CentringRoundKind.RESLEW }.map(CentringRound::duration),
            ),
            rotateRoundSec = OverheadSampleStats.summarize(
                retries.filter { it.kind == CentringRoundKind.ROTATE }.map(CentringRound::duration),
            ),
            // Every retry, whatever its kind.
            solveRoundSec = OverheadSampleStats.summarize(retries.map(CentringRound::duration)),
            // Share of finished target time spent on the first centring.
            firstMoveShare = if (totalTargetSeconds > 0.0) {
                // For example, finished spans of 600 s and 400 s whose first centrings took 120 s
                // and 80 s give 200 / 1000 = 0.2.
                finished.sumOf { it.firstCenteringDuration } / totalTargetSeconds
            } else {
                // Null when nothing finished or the finished spans have zero total duration.
                null
            },
            positionDrivenRounds = finished.sumOf { it.countSlewingRounds },
            rotationDrivenRounds = finished.sumOf { it.countRotatingRounds },
            // Most frequent settings across all spans.
            rotatorToleranceDeg = anatomies.mapNotNull { it.rotatorToleranceDeg }.mode(),
            centeringThresholdArcmin = anatomies.mapNotNull { it.centeringThresholdArcmin }.mode(),
            solveExposureSec = anatomies.mapNotNull { it.solveExposureSec }
                .groupingBy { it }.eachCount().maxByOrNull { it.value }?.key,
        )
    }

    /** The most frequent value, or null for an empty list. */
    private fun List<Double>.mode(): Double? = groupingBy { it }.eachCount().maxByOrNull { it.value }?.key

}
