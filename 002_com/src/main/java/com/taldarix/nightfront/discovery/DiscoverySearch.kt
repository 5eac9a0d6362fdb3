package com.taldarix.nightfront.discovery

import com.taldarix.nightfront.astro.CatalogEntry
import com.taldarix.nightfront.astro.StellarMotion
import com.taldarix.nightfront.astro.angularSeparation
import java.util.concurrent.CancellationException
import kotlin.math.hypot

/**
 * Find and check a host's comparison stars against a camera's field.
 *
 * The stars come from a [CandidateSource]. The local records are tried first.
 * If they fail, the source's attempts are tried, and then the best result.
 * [DetectionClassifier] picks the host and the comparisons, and
 * [ComparisonSearch] proposes the framing.
 */
object DiscoverySearch {

  /**
   * Find a host's comparisons and check them against one camera's field. The
   * brightness cut follows [hostV]. A host whose magnitude is not known is not
   * sent to the field.
   */
  suspend fun findCandidates(
    source: CandidateSource,
    raDeg: Double,
    decDeg: Double,
    positionAngleDeg: Double?,
    hostV: Double?,
    bounds: CatalogEntry.Bounds?,
    centerRaDeg: Double = raDeg,
    centerDecDeg: Double = decDeg,
    motion: StellarMotion? = null,
  ): CheckResult {
    if (bounds == null || !bounds.isValid) {
      return CheckResult.NotChecked("this rig has no camera set, so there is no field to check")
    }
    if (
      !(raDeg.isFinite() && decDeg.isFinite() && centerRaDeg.isFinite() && centerDecDeg.isFinite())
    ) {
      return CheckResult.NotChecked("the host has no position")
    }
    // The search disc covers the field and then grows by the field center's
    // separation from the host.
    val searchRadiusDeg =
      estimateFieldRadius(bounds) +
        angularSeparation(raDeg, decDeg, centerRaDeg, centerDecDeg)
    // A disc of 3 degrees or more is refused before any catalog query is made.
    if (searchRadiusDeg >= 3.0) {
      return CheckResult.NotChecked(CatalogMessages.fieldTooWideMessage(searchRadiusDeg))
    }
    val magLimit = DetectionClassifier.correctedMagnitude(hostV)
    // These labels hold when the local records succeed, unless the variable lookup fails. The
    // fallback path below overwrites them.
    var source_ = "apass9"
    var knownVariableSource: String? = "vsx"
    val notes = mutableListOf<String>()
    val localRecords =
      runCatchingSuspend {
        source.findRecords(
          centerRaDeg,
          centerDecDeg,
          searchRadiusDeg,
          magLimit,
        )
      }
    val candidateStars: List<CatalogStar>
    val variables: List<KnownVariable>?
    if (localRecords.isSuccess) {
      candidateStars = localRecords.getOrThrow()
      variables =
        runCatchingSuspend { source.findNearby(centerRaDeg, centerDecDeg, searchRadiusDeg) }
          .getOrNull()
      // A failed variable lookup does not stop the check. The result just names no variable
      // source.
      if (variables == null) {
        knownVariableSource = null
      }
    } else {
      var stars: List<CatalogStar>? = null
      val attempts =
        runCatchingSuspend {
          source.findAll(
            centerRaDeg,
            centerDecDeg,
            searchRadiusDeg,
            magLimit,
          )
        }
      attempts
        .onSuccess { found ->
          for (attempt in found) {
            val attemptStars = attempt.stars
            if (attemptStars != null) {
              stars = attemptStars
              source_ = attempt.source
              val filesNotSet = attempt.filesNotSet
              val filesTotal = attempt.filesTotal
              // A note is added only when both counts are known and at least one file is not set.
              if (filesNotSet != null && filesTotal != null && filesNotSet > 0) {
                notes.add(
                  CatalogMessages.missingDatabasesMessage(
                    attempt.source,
                    filesNotSet,
                    filesTotal,
                  )
                )
              }
              // The first attempt that returns stars wins, and every attempt before it has already
              // added a note saying why it was not used.
              break
            }
            notes.add(CatalogMessages.notUsedMessage(attempt.source, attempt.failure))
          }
        }
        .onFailure { e -> notes.add(CatalogMessages.pixInsightUnavailableMessage(e)) }
      val bestVariables =
        runCatchingSuspend { source.findBest(centerRaDeg, centerDecDeg, searchRadiusDeg, magLimit) }
      val resolvedStars = stars
      if (resolvedStars != null) {
        candidateStars = resolvedStars
        variables = bestVariables.getOrNull()?.variables
        knownVariableSource = if (variables != null) "simbad-otype" else null
      } else if (bestVariables.isFailure) {
        return CheckResult.NotChecked(
          CatalogMessages.unreachableMessage(
            localRecords.exceptionOrNull(),
            bestVariables.exceptionOrNull(),
            notes,
          )
        )
      } else {
        // Here the best lookup supplies both the stars and the variables.
        source_ = "simbad"
        val result = bestVariables.getOrThrow()
        candidateStars = result.stars
        variables = result.variables
        knownVariableSource = "simbad-otype"
      }
    }
    // Stars with a non-finite position, or with a declination outside -90..90, are dropped before
    // the host and comparisons are picked.
    val finiteStars = candidateStars.filter { it.raDeg.isFinite() && it.decDeg.isFinite() && it.decDeg in -90.0..90.0 }
    // Only a motion that is valid is passed on to the classifier.
    val confidentMotion = motion?.takeIf { it.isValid }
    val host =
      DetectionClassifier.selectBrightest(
        finiteStars,
        centerRaDeg,
        centerDecDeg,
        hostV,
        confidentMotion,
      )
        ?: return CheckResult.NotChecked(
          "the host's V magnitude is not known (neither the transit's elements nor the star catalog give one), so there is no brightness to match"
        )
    val partition =
      DetectionClassifier.partition(
        finiteStars,
        host,
        centerRaDeg,
        centerDecDeg,
        variables,
        confidentMotion,
      )
    val chosen = partition.chosen
    val points = chosen.map { ComparisonPoint(it.raDeg, it.decDeg) }
    val report =
      ComparisonSearch.findBestProposal(
        points,
        raDeg,
        decDeg,
        positionAngleDeg,
        bounds,
        centerRaDeg,
        centerDecDeg,
      )
    val targets =
      selectTargets(
        chosen,
        points,
        raDeg,
        decDeg,
        positionAngleDeg,
        report,
        bounds,
      )
    return CheckResult.Checked(
      host,
      targets,
      report,
      source_,
      knownVariableSource,
      partition.rejected,
      notes,
    )
  }

  /**
   * Orders the stars: those in the field on axis first, then those only in the
   * proposal's rotated field, then the rest. Keeps at most 40, or all the
   * on-axis ones if there are more.
   */
  fun selectTargets(
    stars: List<CatalogStar>,
    points: List<ComparisonPoint>,
    raDeg: Double,
    decDeg: Double,
    positionAngleDeg: Double?,
    report: ComparisonProposal,
    bounds: CatalogEntry.Bounds,
  ): List<CatalogStar> {
    // A missing position angle is matched as 0.
    val onAxis =
      ComparisonSearch.matchComparisonPoints(
        points,
        raDeg,
        decDeg,
        positionAngleDeg ?: 0.0,
        bounds,
      )
    // With no proposed angle every flag is false, so the rotated-only tier is empty.
    val atRotatedCenter =
      report.positionAngleDeg
        ?.let { angle ->
          val center = report.center
          ComparisonSearch.matchComparisonPoints(
            points,
            center?.raDeg ?: raDeg,
            center?.decDeg ?: decDeg,
            angle,
            bounds,
          )
        }
        ?: List(points.size) { false }
    // Indices into stars also index onAxis and atRotatedCenter, which hold one flag per point. The
    // points were built from the same list in the same order.
    val targetIndices = stars.indices.filter { index -> onAxis[index] }
    val rotatedOnlyIndices =
      stars.indices.filter { index -> !onAxis[index] && atRotatedCenter[index] }
    val fallbackIndices =
      stars.indices.filter { index -> !onAxis[index] && !atRotatedCenter[index] }
    // With 10 on-axis, 20 rotated-only and 30 other stars, 40 are kept: the 10, the 20 and the
    // first 10 others. With 55 on-axis stars, all 55 are kept and nothing else is.
    return (targetIndices + rotatedOnlyIndices + fallbackIndices)
      .take(maxOf(40, targetIndices.size))
      .map { index -> stars[index] }
  }

  /** [Result]-style capture that lets cancellation unwind the coroutine. */
  private suspend fun <T> runCatchingSuspend(block: suspend () -> T): Result<T> =
    try {
      Result.success(block())
    } catch (e: CancellationException) {
      // Cancellation is rethrown rather than wrapped, so a cancelled search stops instead of
      // falling through to the next catalog source.
      throw e
    } catch (e: Exception) {
      Result.failure(e)
    }

  /** Half the field's diagonal, plus half of that again and one arcminute, in degrees. */
  fun estimateFieldRadius(bounds: CatalogEntry.Bounds): Double {
    val diagonalDeg = hypot(bounds.widthDeg, bounds.heightDeg)
    // A 1.0 by 0.75 degree field has a 1.25 degree diagonal, giving 0.625 + 0.3125 + 0.0167, about
    // 0.954 degrees.
    val radiusDeg = diagonalDeg / 2.0 + diagonalDeg / 2.0 * 0.5 + 1.0 / 60.0
    return radiusDeg
  }
}
