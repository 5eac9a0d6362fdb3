/*
 * Ranks catalog objects for a site and date range in stages: cheap per-object filters, a coarse
 * score from approximate clear hours times framing and detectability, an exact hour evaluation for
 * the top 900, then a companion estimate for each survivor. Dark nights and their total weighted
 * hours are computed once and shared by both hour passes. The report records how many objects
 * survive each stage.
 */
package com.taldarix.nightfront.discovery

/**
 * Pipeline: cheap rejection -> coarse weighted hours -> framing/detectability
 * -> exact hour score -> rotation refinement.
 */
object TargetRanker {

    /**
     * The candidates come back in descending order of exact score; elapsedMs covers the whole run,
     * including the companion estimation.
     */
    fun rank(objects: List<CatalogObject>, criteria: DiscoveryCriteria): DiscoveryResult {
        val started = System.currentTimeMillis()
        val darkNights = DarkNightPlanner.findDarkNights(
            criteria.location, criteria.twilightType, criteria.from, criteria.to,
            criteria.climate, months = criteria.months,
        )
        val totalWeightedHours = DarkNightPlanner.totalWeightedHours(darkNights)
        // horizonAlt feeds the cheap filter and the coarse hours; the exact pass receives
        // minAltitudeDeg and horizon directly.
        val horizonAlt = DarkNightPlanner.horizonAltitude(criteria.minAltitudeDeg, criteria.horizon)
        val restricted = containsNarrowbandOrOsc(criteria.filterRoles)
        val fRatio = criteria.optics.fNumber

        // --- cheap filters ---
        val afterCheap = objects.filter { obj ->
            val passesTypeFilter = criteria.includeTypes.isEmpty() || obj.otype in criteria.includeTypes
            // An empty includeTypes passes every type, and a null region admits every sky
            // position.
            val passesChipFilters = CatalogFilter.matchesAny(criteria.typeChips, obj)
            val passesCatalogOrName = ObjectNameMatcher.matchesAny(criteria.catalogs, obj)
            val passesRegion = criteria.region == null ||
                criteria.region!!.isWithin(obj.raDeg, obj.decDeg)
            // Objects whose separation score, taken from declination and site latitude, stays
            // below horizonAlt are dropped before any hour computation.
            val declination = DarkNightPlanner.separationScore(obj.decDeg, criteria.location.latitude)
            passesTypeFilter && passesChipFilters && passesCatalogOrName && passesRegion &&
                declination >= horizonAlt
        }

        // --- coarse hours, keep anything plausibly worth framing ---
        val scored = afterCheap.mapNotNull { obj ->
            val hours = DarkNightPlanner.expectedClearHoursFor(
                obj.raDeg, obj.decDeg, criteria.location, darkNights, horizonAlt,
            )
            // Both passes drop objects with fewer than ten expected clear hours.
            if (hours < 10.0) return@mapNotNull null
            val framing = FramingPlanner.plan(
                criteria.optics, obj.majorAxisArcmin, obj.minorAxisArcmin, criteria.maxPanels,
            )
            val detectability = DetectabilityModel.detectability(obj, fRatio, restricted)
            // Coarse availability is expected clear hours divided by total weighted hours, clamped
            // to [0,1]; it is 0 when there are no weighted hours, which avoids dividing by zero.
            val availability = if (totalWeightedHours > 0.0) {
                (hours / totalWeightedHours).coerceIn(0.0, 1.0)
            } else {
                0.0
            }
            // The coarse score is a product, e.g. 0.4 availability × 0.5 framing × 0.8
            // detectability = 0.16, so a zero in any factor zeroes the score.
            CoarseCandidate(obj, framing, detectability, availability * framing.normalizedScore * detectability.score)
        }
        // Only the best coarse candidates get the exact hour evaluation.
        val coarse = scored.sortedWith(compareByDescending<CoarseCandidate> { it.coarseScore }).take(900)

        // --- exact hours, full score ---
        val candidates = coarse.mapNotNull { candidate ->
            val result = DarkNightPlanner.evaluateExact(
                candidate.obj.raDeg,
                candidate.obj.decDeg,
                criteria.location,
                darkNights,
                criteria.minAltitudeDeg,
                criteria.horizon,
            )
            if (result.expectedClearHours < 10.0) return@mapNotNull null
            // Exact availability uses the weighted hours from evaluateExact, while framing and
            // detectability are reused unchanged from the coarse pass.
            val availability = if (totalWeightedHours > 0.0) {
                (result.weightedHours / totalWeightedHours).coerceIn(0.0, 1.0)
            } else {
                0.0
            }
            Candidate(
                obj = candidate.obj,
                score = availability * candidate.framing.normalizedScore * candidate.detectability.score,
                framing = candidate.framing,
                detectability = candidate.detectability,
                availability = availability,
                expectedClearHours = result.expectedClearHours,
                bestAltitudeDeg = result.bestAltitudeDeg,
            )
        }.sortedByDescending { it.score }

        // --- rotation refinement ---
        val rotation = RotationEstimator(objects)
        // Companions are looked up among all input objects, not just the candidates, using each
        // candidate's mosaic width and height; map keeps the score order.
        val final = candidates.map { candidate ->
            candidate.copy(
                companions = rotation.estimate(
                    candidate.obj, candidate.framing.grid.widthDeg, candidate.framing.grid.heightDeg,
                ),
            )
        }

        // passedOpportunity counts the coarse survivors before the 900 cap; exactlyScored counts
        // those that also pass the exact hour check.
        return DiscoveryResult(
            candidates = final,
            report = DiscoveryReport(
                considered = objects.size,
                passedEverUp = afterCheap.size,
                passedOpportunity = scored.size,
                exactlyScored = candidates.size,
                climateApplied = criteria.climate != null,
                fRatioKnown = fRatio != null,
                elapsedMs = System.currentTimeMillis() - started,
                region = criteria.region,
            ),
        )
    }

    /**
     * Carries the framing and detectability from the coarse pass so the exact pass can rescore
     * without recomputing them.
     */
    private data class CoarseCandidate(
        val obj: CatalogObject,
        val framing: FramingResult,
        val detectability: DetectabilityModel.Detectability,
        val coarseScore: Double,
    )
}
