/*
 * Runs the Moon page's analysis. The order matters. Exclusions come first and are computed once,
 * so that reference selection and each MoonSub's status agree. Next, subs are split by site, each
 * site's reference noise gives each sub its efficiency, and every sub gets its moon geometry and
 * modelled moonlight. Each sub is then bound to a profile name. Each name group becomes a section,
 * with one fitted view per filter, a suggested curve from the clearest fits, and a verdict
 * comparing that curve with the bound profile.
 */
package com.taldarix.nightfront.ninalog

import com.taldarix.nightfront.astro.MoonBrightness
import com.taldarix.nightfront.astro.MoonPosition
import com.taldarix.nightfront.model.MoonAvoidanceProfile
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * The Moon page's analysis: each placed sub's moon geometry and efficiency (the dark-sky share of
 * its signal-to-noise squared, against the moon-down median noise of its group), one section per
 * moon profile the subs' filters are bound to, and per filter the moonlight scale of [MoonModel]
 * fitted through the origin: 1 / efficiency - 1 = scale · moonlight.
 */
object MoonEfficiencyAnalyzer {

    /**
     * The binding lambda is called once per sub, keyed by target and filter; thresholdPct is asked
     * only for each section's first filter.
     */
    fun analyze(
        read: ScoreCalculator.ReadResult,
        sites: List<AltitudeSite>,
        profiles: List<MoonAvoidanceProfile>,
        minElevationDeg: Double,
        binding: (targetKey: String, filter: String) -> MoonBinding,
        windows: SafetyWindows?,
        thresholdPct: (filter: String) -> Int,
    ): MoonReport {
        val exclusions = ScoreCalculator.exclusionsOf(read.subs, ScoreCalculator::altitudeOf, windows)
        // siteOf must end up holding every sub, because the places step reads it with getValue,
        // which throws for a sub that assignToSites left out.
        val siteOf = HashMap<PlacedSubframe, AltitudeSite>()
        val efficiencies = HashMap<PlacedSubframe, Double>()
        for ((entry, list) in SiteGroupPlanner.assignToSites(read.subs, sites)) {
            // As on the Altitude page, the site's reference is the moon-down median noise of its
            // well-placed subs: above the elevation floor and not excluded.
            val reference = ScoreCalculator.referenceMolecules(list, { entry.name }) {
                it.altitudeDeg >= minElevationDeg && exclusions.statusFor(it) == null
            }
            for (s in list) {
                siteOf[s] = entry.site
                val ref = reference[ScoreCalculator.referenceKeyOf(entry.name, s)]
                // A sub gets an efficiency only when its site and reference key have a reference
                // noise and the sub's own noise is known; without one it cannot enter a fit.
                if (ref != null && s.noise != null) efficiencies[s] = ScoreCalculator.squaredRatio(ref, s.noise)
            }
        }
        // Every read sub becomes a MoonSub, including those without efficiency or with an
        // exclusion status, so the tables can show them.
        val moonSubs = read.subs.map { s ->
            val geometry = MoonGeometry(
                s.moonAltitudeDeg,
                MoonPosition.angularDistance(s.raDeg, s.decDeg, s.midEpochSec),
                MoonPosition.illuminatedFraction(s.midEpochSec),
                MoonPosition.lunarAge(s.midEpochSec),
                ScoreCalculator.altitudeOf(s),
            )
            // x is the model moonlight from the Krisciunas–Schaefer terms; it is the regressor in
            // each filter's fit.
            val x = MoonBrightness.relativeMoonlight(geometry.phaseAngleDeg, geometry.separationDeg, s.moonAltitudeDeg, s.altitudeDeg)
            MoonSub(s, geometry, efficiencies[s], exclusions.statusFor(s), x)
        }
        val bindings = moonSubs.associateWith { m -> binding(m.sub.targetKey, m.sub.filter) }
        val byName = profiles.associateBy { it.name }
        // Subs bound to no profile share the null-name group, so they form one section.
        val sections = moonSubs.groupBy { bindings.getValue(it).profileName }.map { (name, group) ->
            val profile = name?.let { byName[it] }
            // NONE when nothing is bound; MISSING when the bound name is not in profiles; PROFILE
            // otherwise.
            val kind = when {
                name == null -> ProfileKind.NONE
                profile == null -> ProfileKind.MISSING
                else -> ProfileKind.PROFILE
            }
            val views = group.groupBy { it.sub.filter }.map { (filter, fs) -> filterView(filter, fs) }
            val moonUp = group.filter { it.usable }
            // The medians cover moon-up usable subs only. With none, the Moon altitude falls back
            // to 0 and the target altitude to the elevation floor.
            val moonAlt = ScoreCalculator.median(moonUp.map { it.geometry.moonAltDeg }) ?: 0.0
            val targetAlt = ScoreCalculator.median(moonUp.map { it.sub.altitudeDeg }) ?: minElevationDeg
            // A group is never empty, so views has a first element; the threshold follows that
            // first filter's setting.
            val threshold = thresholdPct(views.first().filter)
            val curve = suggestedCurve(views, profile, targetAlt, moonAlt, threshold)
            // Each place notes whether its site is still in the given sites list, together with
            // the sub count and filters placed there.
            val places = group.groupBy { siteOf.getValue(it.sub) }.map { (site, ps) ->
                MoonPlace(site, site in sites, ps.size, ps.map { it.sub.filter }.toSet())
            }
            // The shown separation is the profile's. Without a profile it is the smallest
            // separation among moon-up subs, or 0 when there are none.
            MoonSection(
                kind, name, profile, profile?.separationDeg ?: (moonUp.minOfOrNull { it.geometry.separationDeg } ?: 0.0),
                views, moonAlt, targetAlt, null, suggestion(kind, views, profile, curve), emptyList(), emptyList(),
                curve, places, null, threshold,
            )
        }
        return MoonReport(
            sections, read.counts, read.subs.size, read.subs.count { it.hasNoise }, exclusions.unsafeUnchecked,
            bindings.values.count { it.byFilterOnly },
        )
    }

    /**
     * Fits one filter's scale by least squares through the origin, with y = 1/efficiency − 1
     * against x = model moonlight.
     */
    private fun filterView(filter: String, subs: List<MoonSub>): MoonFilterView {
        // Subs with zero moonlight add nothing to Σx², so only usable subs with x > 0 are fitted;
        // the !! below relies on usable subs having an efficiency.
        val fitted = subs.filter { it.usable && it.modelX > 0.0 }
        val nightSums = fitted.groupBy { MoonReportBuilder.nightNumber(it.sub) }.map { (night, ns) ->
            MoonNightSum(night, ns.sumOf { it.modelX * (1.0 / it.efficiency!! - 1.0) }, ns.sumOf { it.modelX * it.modelX })
        }
        val sxx = nightSums.sumOf { it.sxx }
        // Worked example: subs (x=1, y=0.5) and (x=2, y=1.2) give Σxy = 2.9 and Σx² = 5, so scale
        // = 0.58. The scale stays null when no sub was fitted.
        val scale = if (sxx > 0.0) nightSums.sumOf { it.sxy } / sxx else null
        val se = if (scale != null && fitted.size >= 2) {
            // The standard error is sqrt(Σr² / (n − 1) / Σx²), so it needs at least two fitted
            // subs.
            sqrt(fitted.sumOf { val r = 1.0 / it.efficiency!! - 1.0 - scale * it.modelX; r * r } / (fitted.size - 1) / sxx)
        } else null
        // Moonless subs are the moon-down baseline for corroboration: efficiency known and not
        // excluded.
        val moonless = subs.filter { it.efficiency != null && it.excluded == null && it.sub.isMoonDown }
        val lit = subs.filter { it.usable }
        // A negative scale is reported as 0, and the flag records that the raw fit was at or below
        // zero.
        val fit = MoonFit(
            filter, scale?.coerceAtLeast(0.0), fitted.size, lit.size, moonless.size, scale != null && scale <= 0.0, se,
            nightSums.map { it.night }.toSet(), nightSums,
        )
        val corroboration = MoonCorroboration(
            ScoreCalculator.median(moonless.mapNotNull { it.sub.starCount?.toDouble() }),
            ScoreCalculator.median(lit.mapNotNull { it.sub.starCount?.toDouble() }),
            ScoreCalculator.median(moonless.mapNotNull { it.sub.snr }),
            ScoreCalculator.median(lit.mapNotNull { it.sub.snr }),
            ScoreCalculator.median(moonless.mapNotNull { it.sub.mpsas }),
            ScoreCalculator.median(lit.mapNotNull { it.sub.mpsas }),
        )
        return MoonFilterView(filter, fit, subs, subs.count { it.sub.noise == null }, corroboration, null, null, fit)
    }

    /**
     * The separation a full Moon at the section's typical altitudes needs for the least clear
     * filter to keep [thresholdPct], with the profile's width; null without a clear fit.
     */
    private fun suggestedCurve(
        views: List<MoonFilterView>, profile: MoonAvoidanceProfile?, targetAlt: Double, moonAlt: Double, thresholdPct: Int,
    ): MoonCurve? {
        // The largest clear scale is the filter hurt most by moonlight, so its curve protects
        // every filter; no clear fit means no suggestion.
        val scale = views.filter { it.fit.isClear }.mapNotNull { it.fit.scale }.maxOrNull() ?: return null
        // 14.5 days is a full Moon. The Moon altitude is held at 1° or more, and the percent
        // becomes a fraction (80 → 0.8). When even 180° falls short, the suggestion is 180°.
        val separation = MoonModel.count(scale, targetAlt, 14.5, moonAlt.coerceAtLeast(1.0), thresholdPct / 100.0) ?: 180.0
        return MoonCurve(separation.roundToInt(), profile?.widthDays ?: 7.0)
    }

    /**
     * Branch order matters. A missing profile is reported even without a fit, and in the last two
     * branches the kind must be PROFILE, so profile is non-null. For example, a curve of 62°
     * against a profile of 60° differs by 2° and is Consistent.
     */
    private fun suggestion(
        kind: ProfileKind, views: List<MoonFilterView>, profile: MoonAvoidanceProfile?, curve: MoonCurve?,
    ): ConsistencyResult = when {
        kind == ProfileKind.MISSING -> ConsistencyResult.MissingProfile
        curve == null -> ConsistencyResult.TooFew(views.associate { v -> v.filter to (v.fit.classify() ?: FitResult.NoFit) })
        kind == ProfileKind.NONE -> ConsistencyResult.NewProfile(views.map { it.filter }, curve)
        // A profile within 5° of the fitted separation is kept as it is.
        abs(curve.separationDeg - profile!!.separationDeg) < 5.0 -> ConsistencyResult.Consistent
        else -> ConsistencyResult.Profile(curve)
    }
}
