/*
 * Turns Moon-report data into the dialog's sentences, axis labels, ticks, chart layer sets and a
 * few chart computations. A MoonSection and its MoonFilterView entries feed the heading, fit,
 * qualification and suggestion lines. A MoonTableBuild preview is checked against a saved
 * MoonTableConfig through findTableMismatches, which calls describeCellDrift only when both share
 * the stock grid. buildApplyScope gathers bound and table-covered filters into an ApplyScope,
 * which describeCurveScope, describeWrittenTable and CoverageText read to name what each Apply
 * reaches. The only shared state is constant: the band and tick lists and one UTC formatter. All
 * numbers are formatted with Locale.US.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.MoonTableConfig
import com.taldarix.nightfront.astro.MoonBrightness
import com.taldarix.nightfront.model.MoonAvoidanceTable
import com.taldarix.nightfront.ninalog.AltitudeSite
import com.taldarix.nightfront.ninalog.ConsistencyResult
import com.taldarix.nightfront.ninalog.FitResult
import com.taldarix.nightfront.ninalog.MoonAgeSpan
import com.taldarix.nightfront.ninalog.MoonReportBuilder
import com.taldarix.nightfront.ninalog.MoonComparison
import com.taldarix.nightfront.ninalog.MoonCorroboration
import com.taldarix.nightfront.ninalog.MoonCurve
import com.taldarix.nightfront.ninalog.MoonFilterView
import com.taldarix.nightfront.ninalog.MoonModel
import com.taldarix.nightfront.ninalog.MoonPartLevel
import com.taldarix.nightfront.ninalog.NightHazard
import com.taldarix.nightfront.ninalog.MoonReport
import com.taldarix.nightfront.ninalog.MoonSection
import com.taldarix.nightfront.ninalog.MoonSplit
import com.taldarix.nightfront.ninalog.MoonSub
import com.taldarix.nightfront.ninalog.MoonTableBuild
import com.taldarix.nightfront.ninalog.MoonTableStep
import com.taldarix.nightfront.ninalog.MoonVerdictHours
import com.taldarix.nightfront.ninalog.MoonWindowCalculator
import com.taldarix.nightfront.ninalog.ProfileKind
import com.taldarix.nightfront.ninalog.ScoreCalculator
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Text, axis labels and chart helpers for the Moon dialog and its
 * Apply prompts.
 */
object MoonTextFormatter {
    /**
     * Orders rows by their highest band, highest first. Rows compared here need non-empty bands,
     * since max() throws on an empty collection.
     */
    val MaxValueComparator: Comparator<AvoidRow> = compareByDescending { it.bands.max() }

    /** The chart layers shown by default. */
    val baseChartLayers: Set<ChartLayer> = setOf(ChartLayer.SHADING, ChartLayer.LIMIT, ChartLayer.DOTS)

    /** Moon altitude bands, 1-based (0 is Moon down). */
    val altitudeBands: IntRange = 1..MoonReportBuilder.altitudeBands.size

    /** The fixed lit-fraction ranges, brightest first. */
    val bandRanges: List<ClosedFloatingPointRange<Double>> = listOf(0.75..1.0, 0.5..0.75, 0.25..0.5, 0.0..0.25)

    /** Moon-age axis ticks: 0 to 25 d every 5 d. */
    val ageTicks: List<Pair<Double, String>> = (0..25 step 5).map { it.toDouble() to "$it d" }

    /** Separation axis ticks: 0 to 180° every 30°. */
    val separationTicks: List<Double> = (0..180 step 30).map { it.toDouble() }

    /**
     * Gives the measured efficiency as ScoreCalculator rounds it against the threshold, or the
     * threshold itself when nothing usable was measured.
     */
    fun efficiencyText(
        efficiency: Double?,
        threshold: Int,
    ): String {
        // A null, NaN or infinite efficiency falls back to the configured threshold with a
        // "(config)" suffix, which parseLimitText strips again when the field is read back.
        if (efficiency == null || !efficiency.isFinite()) return "$threshold % (config)"
        return ScoreCalculator.roundToRange(efficiency, threshold).toString()
    }

    /** Reads a limit from text, ignoring a trailing "(config)". */
    fun parseLimitText(text: String): Int? =
        LogTextFormatter.parseAltitudeLimit(text.trim().removeSuffix("(config)").trim())

    /** Locale.US grouping: "1,234". */
    private fun Int.formatCount(): String = "%,d".format(Locale.US, this)

    /**
     * Singular only for exactly 1: 1 gives "1 sub", 0 gives "0 subs" and 1234 gives "1,234 subs".
     */
    private fun Int.formatSubCount(): String = "${formatCount()} sub${if (this == 1) "" else "s"}"

    /**
     * Whole values drop the decimals and others keep one: 45.0 gives "45°" and 52.4 gives "52.4°".
     */
    fun formatDegrees(v: Double) = if (v ==
        Math.floor(v)
    ) "${v.toInt()}°" else "%.1f°".format(Locale.US, v)

    /**
     * Days use the same whole-or-one-decimal rule: 2.0 gives "2 d" and 4.5 gives "4.5 d".
     */
    fun formatDays(d: Double) = "${formatDecimal(d)} d"

    /**
     * Unit-less form for the start of a range, so the unit is printed only once, as in "4–7 d".
     */
    private fun formatDecimal(v: Double) =
        if (v == Math.floor(v)) v.toInt().toString() else "%.1f".format(Locale.US, v)

    /**
     * Expects a fraction of 1 and rounds to a whole percent: 0.25 gives "25%" and 0.754 gives
     * "75%".
     */
    fun formatFraction(v: Double): String = "${(v * 100).roundToInt()}%"

    /** Viewer label of a profile: its name, or its declared known-missing state. */
    fun describeProfileState(z: MoonSection): String = when (z.kind) {
        // NONE sections print a fixed label and need no name.
        ProfileKind.NONE -> "no profile"
        // PROFILE sections must carry a name; the !! throws if it is null.
        ProfileKind.PROFILE -> z.name!!
        // MISSING keeps the declared name so the user can see which profile could not be found.
        ProfileKind.MISSING -> "${z.name} (missing)"
    }

    /** Short heading for a viewer. */
    fun describeMoonHeading(z: MoonSection) = "Moon · ${describeProfileState(z)}"

    /** Per-filter heading: the filter name appended. */
    fun describeMoonTarget(
        z: MoonSection,
        r: MoonFilterView,
    ) = "Moon · ${describeProfileState(z)} · ${r.filter}"

    /** The section's current shape followed by its filters, in the section's own order. */
    fun describeSeparationSummary(z: MoonSection): String {
        // Filter names are joined in the section's order and appended to every variant below.
        val names = z.filters.joinToString(", ") { it.filter }
        return when (z.kind) {
            // With no profile, the section plans with the single Min Moon Separation value.
            ProfileKind.NONE -> "Min Moon Separation ${formatDegrees(z.minMoonSepDeg)} · $names"
            // PROFILE needs z.profile to be non-null; the !! throws otherwise.
            ProfileKind.PROFILE ->
                "Separation ${formatDegrees(z.profile!!.separationDeg)} · Width ${formatDays(z.profile.widthDays)} · $names"
            // A missing profile gives only charts, so the line says where to fix the name.
            ProfileKind.MISSING -> "No profile is named \"${z.name}\" (fix it on System › Moon): charts only · $names"
        }
    }

    /** The model line: the Moon and target altitudes the model is evaluated at. */
    fun describeModelFit(z: MoonSection): String {
        // Both altitudes are rounded to whole degrees.
        return "Model at Moon ${z.moonAltDeg.roundToInt()}° up, targets ${z.targetAltDeg.roundToInt()}° (moon-up subs' medians)."
    }

    /** "150 moonlit of 151 subs · 35 with no reference". */
    fun describeSubCounts(r: MoonFilterView): String {
        // The total counts measured subs plus unmeasured ones, so 150 strong subs out of 140
        // measured and 11 unmeasured read "150 moonlit of 151 subs". Each later segment is
        // appended only when its count is above zero, in a fixed order.
        val buf = StringBuilder()
        buf.append("${r.subs.count { it.strong }.formatCount()} moonlit of ${(r.subs.size + r.unmeasured).formatSubCount()}")
        // Moonless subs are those with an efficiency, no exclusion reason and the Moon down.
        val moonless = r.subs.count { it.efficiency != null && it.excluded == null && it.sub.isMoonDown }
        if (moonless > 0) buf.append(" · ${moonless.formatCount()} moonless")
        val twilight = r.countByPhase(NightHazard.TWILIGHT)
        if (twilight > 0) buf.append(" · ${twilight.formatCount()} twilight")
        val unsafe = r.countByPhase(NightHazard.UNSAFE)
        if (unsafe > 0) buf.append(" · ${unsafe.formatCount()} unsafe")
        val cloud = r.countByPhase(NightHazard.CLOUD)
        if (cloud > 0) buf.append(" · ${cloud.formatCount()} cloud")
        if (r.countMissingSubs() > 0) buf.append(" · ${r.countMissingSubs().formatCount()} with no reference")
        if (r.unmeasured > 0) buf.append(" · ${r.unmeasured.formatCount()} not measured")
        return buf.toString()
    }

    /** The fit's model sentence. */
    fun describeFit(r: MoonFilterView): String {
        // A scale means a fit exists. Without one, the wording depends on whether any moonless
        // reference was found.
        val scale = r.fit.scale
        if (scale != null) {
            // noExcess takes precedence over the fitted scale, so its number is never shown in
            // that case.
            if (r.fit.noExcess)
                return "No measurable moon excess: moonlit subs are not measurably noisier than the reference, which may be contaminated."
            // Two decimals: a scale of 1.4 reads "1.40×".
            val s = "%.2f".format(Locale.US, scale)
            return "Fitted: moonlight costs ${s}× the V-band model, from ${r.fit.fitSubs.formatSubCount()} with the Moon up."
        }
        // Zero moonless subs means no reference at all. Otherwise references exist, but no moon-up
        // sub could be compared with one.
        return if (r.fit.moonless == 0) "No reference yet: a target needs 3 moonless dark subs at one exposure and altitude band."
        else "No moon-up sub with a reference to fit."
    }

    /** "Moonlit vs moonless: stars 95 vs 110 · SNR 1.2 vs 5.4." */
    fun describeMetricComparison(o: MoonCorroboration): String? {
        // A metric is dropped entirely when either side is missing, so a half pair is never shown.
        // The moonlit value comes first to match the "Moonlit vs moonless" lead.
        fun part(name: String, moonless: Double?, moonlit: Double?, fmt: String): String? {
            if (moonless == null || moonlit == null) return null
            val b = fmt.format(Locale.US, moonlit)
            val m = fmt.format(Locale.US, moonless)
            return "$name $b vs $m"
        }
        // Stars, SNR and SQM appear in that order, with 0, 1 and 2 decimals.
        val parts = listOfNotNull(
            part("stars", o.starsMoonless, o.starsMoonlit, "%.0f"),
            part("SNR", o.snrMoonless, o.snrMoonlit, "%.1f"),
            part("SQM", o.mpsasMoonless, o.mpsasMoonlit, "%.2f"),
        )
        // Null when none of the three metrics has both values, so the caller shows no line.
        if (parts.isEmpty()) return null
        return "Moonlit vs moonless: ${parts.joinToString(" · ")}."
    }

    /** The near-full-Moon line, or null when the contour is measured. */
    fun describeNearFullMoon(
        r: MoonFilterView,
        threshold: Int,
    ): String? {
        // Only filters whose contour is unmeasured near full Moon get this model-based note.
        if (!r.hasUnmeasuredContour()) return null
        return "Near full Moon no separation keeps $threshold% in ${r.filter} (model)."
    }

    /** The shape answer line: the current shape against the suggested curve. */
    fun describeCurve(
        z: MoonSection,
        regionNoun: String?,
    ): String? {
        // One line per suggestion kind. TooFew lists each filter's reason, Consistent names the
        // current shape, Profile shows old → suggested values, and NewProfile names the profile to
        // create, using regionNoun if given and a name built from the filters otherwise.
        return when (val s = z.suggestion) {
            is ConsistencyResult.TooFew -> "Charts only: ${
                s.short.entries.joinToString(", ") { (name, r) ->
                    when (r) {
                        FitResult.NoFit -> "$name has no fit"
                        FitResult.NoExcess -> "$name shows no moon excess"
                        is FitResult.TooFewSubs ->
                            "$name needs ${formatMoreSubs(r.more)}"
                        is FitResult.Imprecise ->
                            "$name's scale is known to ${formatPlusMinusPercent(r.precision)} (needs ${formatPlusMinusPercent(0.25)})"
                    }
                }
            }."

            // Consistency is stated against whichever shape the section plans with; a PROFILE
            // section needs a non-null profile.
            ConsistencyResult.Consistent ->
                if (z.kind == ProfileKind.NONE) "Consistent with Min Moon Separation ${formatDegrees(z.minMoonSepDeg)}."
                else "Consistent with Separation ${formatDegrees(z.profile!!.separationDeg)}, Width ${formatDays(z.profile.widthDays)}."

            is ConsistencyResult.Profile ->
                "Separation ${formatDegrees(z.profile!!.separationDeg)} → suggest ${s.curve.separationDeg}° · Width ${formatDays(z.profile.widthDays)} → ${formatDays(s.curve.widthDays)}"

            is ConsistencyResult.NewProfile ->
                "Min Moon Separation ${formatDegrees(z.minMoonSepDeg)} · suggest profile ${regionNoun ?: MoonModel.profileNameFor(s.filters)}: Separation ${s.curve.separationDeg}°, Width ${formatDays(s.curve.widthDays)}"

            // A missing profile has no shape to compare, so no line is shown.
            ConsistencyResult.MissingProfile -> null
        }
    }

    /**
     * The undersampling line: the half-day steps where the curve stays
     * under its cap. Silent when there are none.
     */
    fun describeUnreachable(z: MoonSection): String? {
        // Each entry is a half-day age step where the curve falls short. An empty list gives no
        // line.
        val under = z.curveUnder
        if (under.isEmpty()) return null
        // One step prints its own age. Several print the first and last entries' ages as a range,
        // for example "4–7 d".
        val days =
            if (under.size == 1) formatDays(under.single().ageDays)
            else "${formatDecimal(under.first().ageDays)}–${formatDays(under.last().ageDays)}"
        // "1 half-day step" or "3 half-day steps".
        val steps = under.size.formatCount() + " half-day step" + if (under.size == 1) "" else "s"
        // The suffix appears only when the section's profile has a table, since the table then
        // plans those ages.
        val plan = if (z.profile?.table !=
            null
        ) "; its moon table plans them here" else ""
        // When no step has any separation that clears, the wording refers to the 180° limit.
        // Otherwise it refers to the contour no Lorentzian reaches.
        return if (under.all { it.separationDeg == null })
            "The curve is under 180° on $steps no separation clears ($days)$plan."
        else
            "The curve is under the contour on $steps no Lorentzian reaches ($days)$plan."
    }

    /** The heading plus the qualifying filters the suggestion derives from. */
    fun describeFilterScope(z: MoonSection): String {
        // PROFILE sections get a "profile" heading. The others reuse describeMoonHeading.
        val head =
            if (z.kind == ProfileKind.PROFILE) "Moon · ${z.name} profile" else describeMoonHeading(z)
        // A missing profile has no suggestion to derive, so no filters are listed.
        if (z.kind == ProfileKind.MISSING) return head
        // Only filters whose fit is clear feed the suggestion. The same filter test decides the
        // names in describeSuggestedSource.
        val stricter = z.filters.filter { it.fit.isClear }
        return if (stricter.isEmpty()) "$head · no filter qualifies yet"
        else "$head · from ${stricter.joinToString(", ") { it.filter }}"
    }

    /** Whether a filter's fit qualifies for the suggestion, and why not. */
    fun describeQualification(r: MoonFilterView): String = when (val b = r.fit.classify()) {
        // classify() returns null when the fit qualifies. Every other result names the reason it
        // does not.
        null -> "qualifies"
        FitResult.NoFit -> "doesn't qualify: no fit yet"
        // Same cases as the TooFew branch of describeCurve, worded per filter for the fit table.
        FitResult.NoExcess -> "doesn't qualify: no measurable moonlight cost"
        is FitResult.TooFewSubs -> "doesn't qualify: needs ${formatMoreSubs(b.more)}"
        is FitResult.Imprecise ->
            "doesn't qualify: scale known to ${formatPlusMinusPercent(b.precision)}; needs ${formatPlusMinusPercent(0.25)}"
    }

    /** "L · 12 moon-up subs · scale 1.40× ±20% · qualifies". */
    fun describeFilterFit(r: MoonFilterView): String {
        // Builds, for example, "L · 12 moon-up subs · scale 1.40× ±20% · qualifies". The sub count
        // is pluralised unless it is exactly 1.
        val b = StringBuilder()
        b.append(r.filter).append(" · ").append(r.fit.fitSubs.formatCount()).append(" moon-up sub")
            .append(if (r.fit.fitSubs == 1) "" else "s")
        val scale = r.fit.scale
        // The scale, and its ± ratio when known, are shown only for a fit with a measurable
        // excess.
        if (scale != null && !r.fit.noExcess) {
            b.append(" · scale ").append("%.2f".format(Locale.US, scale)).append('×')
            r.fit.scaleRatio?.let { b.append(' ').append(formatPlusMinusPercent(it)) }
        }
        b.append(" · ").append(describeQualification(r))
        return b.toString()
    }

    /**
     * "1 more moon-up sub" or "3 more moon-up subs".
     */
    private fun formatMoreSubs(n: Int) = "${n.formatCount()} more moon-up sub${if (n == 1) "" else "s"}"

    /** "±20%", rounded up; "±∞" when not finite. */
    fun formatPlusMinusPercent(v: Double): String =
        if (!v.isFinite()) "±∞" else "±${ceil(v * 100 - 1e-9).toInt()}%"

    /** "Filters differ: Ha 52°/5 d, H-alpha 62°/9 d; the suggestion keeps the most demanding." */
    fun describeFilterDifferences(z: MoonSection): String? {
        // Each entry pairs a filter name with its own fitted curve. Null when all filters agree.
        if (z.disagree.isEmpty()) return null
        return "Filters differ: ${z.disagree.joinToString(", ") { "${it.first} ${it.second.separationDeg}°/${formatDays(it.second.widthDays)}" }}; the suggestion keeps the most demanding."
    }

    /** The profile Apply button label, built from the suggested shape. */
    fun describeApplyAction(z: MoonSection): String {
        // The button names the suggested shape when there is one to apply or create, and is a
        // plain "Apply" otherwise.
        return when (val s = z.suggestion) {
            is ConsistencyResult.Profile ->
                "Apply curve ${s.curve.separationDeg}°, ${formatDays(s.curve.widthDays)}"
            is ConsistencyResult.NewProfile ->
                "Create profile ${s.curve.separationDeg}°, ${formatDays(s.curve.widthDays)}"
            else -> "Apply"
        }
    }

    /**
     * Filters and targets are pluralised independently: 1 filter on 3 targets reads "1 filter on 3
     * targets".
     */
    private fun describeFilterTargets(bound: MoonProfileBound): String =
        "${bound.filters.formatCount()} filter${if (
            bound.filters == 1
        ) {
            ""
        } else {
            "s"
        }} on ${bound.targets.formatCount()} target" +
            if (bound.targets == 1) "" else "s"

    /** Confirmation after a profile's shape is changed. */
    fun describeProfileSet(
        name: String,
        shape: MoonCurve,
        bound: MoonProfileBound,
    ): String =
        "Profile $name set to ${shape.separationDeg}°, ${formatDays(shape.widthDays)}: it moves ${describeFilterTargets(bound)}. Save keeps it."

    /**
     * Same layout as describeProfileSet, but a new profile "binds" rows where a changed one
     * "moves" them.
     */
    fun describeCreateProfile(
        name: String,
        shape: MoonCurve,
        bound: MoonProfileBound,
    ): String =
        "Profile $name created at ${shape.separationDeg}°, ${formatDays(shape.widthDays)}: it binds ${describeFilterTargets(bound)}. Save keeps it."

    /**
     * Reported when the listed rows already have a profile, so Apply had nothing to bind.
     */
    fun describeMissingTargets(names: List<String>): String =
        "No target's ${names.joinToString(", ")} row is without a profile now; nothing was changed."

    /**
     * Reported when the profile an action names no longer exists.
     */
    fun describeMissingProfile(name: String): String =
        "No profile is named $name any more; nothing was changed."

    /** Joins names as "A", "A and B", "A, B and C". */
    private fun joinNames(names: List<String>): String = when {
        // Zero names give an empty string and one name is returned as it is. Longer lists join all
        // but the last with commas, as in "A, B and C".
        names.size <= 1 -> names.joinToString(", ")
        else -> names.dropLast(1).joinToString(", ") + " and " + names.last()
    }

    /** A split plan's label. */
    fun describeSplitPlan(plan: MoonSplit): String =
        "Split: ${joinNames(plan.moved)} to ${if (plan.moved.size == 1) "its" else "their"} own profile"

    /** What a split moves, and whether it takes rows off the profile's table. */
    fun describeMoveProfile(
        profileName: String,
        plan: MoonSplit,
        tableFilters: List<String>?,
    ): String {
        // The "off the table" note appears only when the profile has table filters and at least
        // one moved filter is among them.
        val offTable =
            if (tableFilters != null && plan.moved.any { it in tableFilters }) ", off $profileName's table" else ""
        return "Moves $profileName's ${joinNames(plan.moved)} rows (targets, templates) to a new profile at ${plan.curve.separationDeg}°, ${formatDays(plan.curve.widthDays)}$offTable. Save keeps it"
    }

    /** Confirmation after a split. */
    fun describeSplitResult(
        branchName: String,
        result: MoonProfileSplitDone,
        shape: MoonCurve,
    ): String =
        "Profile ${result.name} split from $branchName at ${shape.separationDeg}°, ${formatDays(shape.widthDays)}: it takes ${describeFilterTargets(result.bound)}${
            if (result.templates > 0)
                " and ${result.templates.formatCount()} template row${if (result.templates == 1) "" else "s"}"
            else ""
        }. Save keeps it."

    /**
     * Reported when no listed target row still names the profile.
     */
    fun describeTargetRowNames(
        profileName: String,
        targetNames: List<String>,
    ): String =
        "No target's ${targetNames.joinToString(", ")} row names $profileName now; nothing was changed."

    /**
     * Passes the report's unsafe-unchecked flag and the disk flag to LogTextFormatter, which
     * decides the wording or returns null.
     */
    fun describeSourceFlag(
        y: MoonReport,
        diskToo: Boolean,
    ): String? = LogTextFormatter.describeUnsafeNote(y.unsafeUnchecked, diskToo)

    /** Targets outside this config, or null when there are none. */
    fun describeTargetsOutsideConfig(y: MoonReport): String? {
        // A zero count means every target was bound within this config, so no line is shown.
        // Otherwise the count is printed in subs wording.
        if (y.boundByFilter == 0) return null
        return "${y.boundByFilter.formatSubCount()} of targets not in this config: bound by their filter's commonest profile."
    }

    /**
     * Prefixes the failure reason given by the caller.
     */
    fun describeTableFailure(reason: String) = "Moon table failed: $reason"

    /** The site's name, or "this site" when it has none. */
    fun describeSiteName(site: AltitudeSite): String = site.name.trim().ifBlank { "this site" }

    /** "Moon · <profile> · table detail at <site>". */
    fun describeTableDetail(
        z: MoonSection,
        preview: MoonTableBuild,
    ): String {
        // Heading for the detail view: profile state first, then the site name with its blank
        // fallback.
        val head = describeProfileState(z)
        val site = describeSiteName(preview.site)
        return "Moon · $head · table detail at $site"
    }

    /** "Table detail at <site> (Moon age × Moon altitude)". */
    fun describeTableAtSite(preview: MoonTableBuild): String {
        // Caption for the detail grid, naming the site and both axes.
        val site = describeSiteName(preview.site)
        return "Table detail at $site (Moon age × Moon altitude)"
    }

    /** "For L-Pro, at the floor (targets 30° up), threshold 25%." */
    fun describeTableSource(preview: MoonTableBuild): String {
        // Lists the preview's filters, the target-altitude floor and the threshold as a percent.
        val names = preview.filters.joinToString(", ")
        return "For $names, at the floor (targets ${formatDegrees(preview.targetAltDeg)} up), threshold ${formatFraction(
            preview.threshold
        )}."
    }

    /** "198 ages × 9 Moon altitudes: none avoid, at most 45°." */
    fun describeTableGrid(preview: MoonTableBuild): String {
        // The altitude count is the band edge count plus one, for the Moon-down column. The age
        // count is the preview's row count.
        val stats = "${preview.cells.size.formatCount()} ages × ${(MoonReportBuilder.altitudeBands.size + 1).formatCount()} Moon altitudes"
        val peak = preview.maxCell
        // No peak means no cell holds a separation, so every cell is avoid.
        return when {
            peak == null -> "$stats: all avoid."
            // With no avoid cells, the peak bounds the whole table.
            preview.nullCells == 0 -> "$stats: none avoid, at most ${formatDegrees(peak)}."
            else -> "$stats: ${
                preview.nullCells.formatCount()
            } avoid, the rest at most ${formatDegrees(peak)}."
        }
    }

    /** Subs from places not in this config, or null when there are none. */
    fun describeUnbuiltSites(count: Int): String? =
        if (count == 0) null else "${count.formatSubCount()} from a place not in this config build no moon table."

    /**
     * Shown when a site has no build because none of its qualifying filters was shot there.
     */
    fun describeNoTable(site: AltitudeSite): String =
        "No moon table for ${describeSiteName(site)}: no qualifying filter was shot there."

    /**
     * Every way the config's table differs from the preview, evening
     * count aside. Empty when there is no config.
     */
    fun findTableMismatches(
        config: MoonTableConfig?,
        preview: MoonTableBuild,
    ): List<String> {
        // No saved table means nothing to compare. isTableCurrent checks for a null config on its
        // own.
        if (config == null) return emptyList()
        // The grid matches only when the ages and band edges equal the stock lists within 1e-9,
        // and the saved cells have the preview's row count and row lengths. Missing cells fail the
        // check.
        val sameGrid = sameValues(config.agesDays, MoonModel.ageSteps) &&
            sameValues(config.moonAltBandEdgesDeg, MoonReportBuilder.altitudeBands) &&
            config.cells?.let { rows ->
                rows.size == preview.cells.size && rows.indices.all { rows[it].size == preview.cells[it].size }
            } == true
        // A record lacking any of nights, threshold, target altitude, filters or kind is flagged
        // separately, even if every field that is present matches.
        val incomplete = config.nights == null || config.efficiencyThreshold == null || config.targetAltitudeDeg == null ||
            config.filters == null || config.kind == null
        // One sentence per difference, in a fixed order: threshold, target altitude, filters, grid
        // or cell drift, kind, incomplete record. Night counts are left to describeRecordCount.
        return listOfNotNull(
            config.efficiencyThreshold?.takeIf { abs(it - preview.threshold) > 1e-9 }?.let {
                "Built at ${formatFraction(it)}; the threshold is now ${formatFraction(preview.threshold)}."
            },
            config.targetAltitudeDeg?.takeIf { abs(it - preview.targetAltDeg) > 1e-9 }?.let {
                "Built for targets at ${formatDegrees(it)}; the floor is now ${formatDegrees(preview.targetAltDeg)}."
            },
            config.filters?.takeIf { it != preview.filters }?.let {
                "Built from ${it.joinToString(", ")}; now ${preview.filters.joinToString(", ")}."
            },
            if (sameGrid) describeCellDrift(config.cells!!, preview.cells, preview.cellsLow, preview.cellsHigh)
            else "Built on another grid of Moon ages or altitudes.",
            config.kind?.takeIf { it != "model" }?.let { "Not built from the model (kind \"$it\")." },
            if (incomplete) "Its record is incomplete." else null,
        )
    }

    /** True when the config has a table and it matches the preview. */
    fun isTableCurrent(
        config: MoonTableConfig?,
        preview: MoonTableBuild,
    ): Boolean = config != null && findTableMismatches(config, preview).isEmpty()

    /** "Built from 40 nights; the record now holds 52." */
    fun describeRecordCount(
        config: MoonTableConfig?,
        preview: MoonTableBuild,
    ): String? =
        config?.nights?.takeIf { it != preview.nights }?.let {
            "Built from ${formatNights(it)}; the record now holds ${preview.nights.formatCount()}."
        }

    /**
     * Built cells outside the current data's interval, compared in
     * half-degree steps, and how far Apply would move them.
     */
    fun describeCellDrift(
        built: List<List<Double?>>,
        current: List<List<Double?>>,
        lower: List<List<Double?>>,
        upper: List<List<Double?>>,
    ): String? {
        // Counts the cells outside the interval, how many of them switch to or from avoid, and the
        // largest move in degrees among the rest.
        var outside = 0
        var toggled = 0
        var largestMove = 0.0
        // Indexes current, lower and upper with built's indices, so all four grids need the same
        // shape. findTableMismatches calls this only after its grid check.
        for (i in built.indices) {
            for (j in built[i].indices) {
                // Values are compared in half-degree steps, so differences smaller than that
                // rounding do not count as drift.
                val was = toHalfSteps(built[i][j])
                val lo = toHalfSteps(lower[i][j])
                val hi = toHalfSteps(upper[i][j])
                // A built avoid (null) fits only an interval open above.
                val inside = if (was == null) hi == null else lo != null && lo <= was && (hi == null || was <= hi)
                // Every cell outside the interval is counted, whatever the current value is.
                if (!inside) {
                    // The current preview value gives the size of the move Apply would make.
                    val now = toHalfSteps(current[i][j])
                    outside++
                    if (was != null && now != null) {
                        // Half steps are turned back into degrees: 24 (12°) against 30 (15°) is a
                        // 3° move.
                        largestMove = max(largestMove, abs(was - now) * 0.5)
                    } else {
                        // A cell that is avoid on either side cannot be measured in degrees, so it
                        // counts as toggled instead.
                        toggled++
                    }
                }
            }
        }
        // Null when every built cell sits inside the interval.
        if (outside == 0) return null
        val one = outside == 1
        val head = "${outside.formatCount()} cell${if (one) " is" else "s are"} outside the data's 95% interval"
        val pronoun = if (one) "it" else "them"
        // The wording depends on the toggled count. With 5 cells outside, 2 of them toggled and a
        // 3° largest move, the result reads "5 cells are outside the data's 95% interval; Apply
        // moves them up to 3°, 2 to or from avoid."
        return head + when (toggled) {
            0 -> "; Apply moves $pronoun up to ${formatDegrees(largestMove)}"
            outside -> "; Apply turns $pronoun to or from avoid"
            else -> "; Apply moves them up to ${formatDegrees(largestMove)}, ${toggled.formatCount()} to or from avoid"
        } + "."
    }

    /**
     * Null stays null, meaning avoid. Otherwise the value is rounded to the nearest half degree,
     * counted in steps: 12.25 / 0.5 = 24.5 rounds to 25.
     */
    private fun toHalfSteps(v: Double?): Long? = v?.let { Math.round(it / 0.5) }

    /**
     * Null lists and lists of a different length never match. Elements may differ by up to 1e-9.
     */
    private fun sameValues(values: List<Double>?, expected: List<Double>): Boolean =
        values != null && values.size == expected.size &&
            values.indices.all { abs(values[it] - expected[it]) <= 1e-9 }

    /**
     * "1 night" or "40 nights".
     */
    private fun formatNights(n: Int) = "${n.formatCount()} night${if (n == 1) "" else "s"}"

    /** "Table: plans <filters> at <site>, in place of the curve". */
    fun describeTableSteps(preview: MoonTableBuild): String {
        // Names the preview's filters and site, and says the table plans them instead of the
        // curve.
        val names = preview.filters.joinToString(", ")
        return "Table: plans $names at ${describeSiteName(preview.site)}, in place of the curve"
    }

    /**
     * The filter facts the Apply buttons need: the filters bound to
     * [name], the filters any table covers, and whether there are
     * several sites.
     */
    fun buildApplyScope(
        name: String?,
        targetFilters: List<Pair<String, String?>>,
        builds: List<MoonTableBuild>,
        configs: List<MoonTableConfig>,
        distinctSites: Int,
    ): ApplyScope {
        // Filters of the target rows whose profile is exactly name, deduplicated in first-seen
        // order. A null name binds nothing.
        val bound = name?.let { n ->
            targetFilters.filter { it.second == n }.map { it.first }.distinct()
        } ?: emptyList()
        // Filters covered by any preview or saved table. An empty result becomes null, which means
        // no table anywhere.
        val baked = builds.flatMap { it.filters } + configs.flatMap { it.filters ?: emptyList() }
        // Two or more distinct sites switch the wording to mention other sites.
        return ApplyScope(bound, baked.distinct().ifEmpty { null }, distinctSites >= 2)
    }

    /** Which filters and sites the curve Apply reaches. */
    fun describeCurveScope(
        filter: String?,
        scope: ApplyScope,
    ): String {
        val changes = "$filter profile's"
        val baked = scope.tableFilters
        // Fully baked means every filter bound to the profile is covered by some table.
        val fullyBaked = baked != null && scope.filterUnbound(baked).isEmpty()
        // With no table, the curve reaches every filter. Otherwise it reaches the uncovered
        // filters, and other sites too when there are several. For example, a table covering L,
        // with L and R bound at one site, gives "other filters".
        val rest = when {
            baked == null -> if (scope.multiSite) "filters at every site" else "filters"
            scope.multiSite ->
                if (fullyBaked) "other sites" else "other filters and sites"
            else -> if (fullyBaked) "filters the table does not cover" else "other filters"
        }
        return "Curve: $changes $rest"
    }

    /** The table Apply's consequence, naming the filters that keep planning with the curve. */
    fun describeWrittenTable(
        preview: MoonTableBuild,
        shape: MoonCurve?,
        scope: ApplyScope,
    ): String {
        // The head alone is the whole answer when no curve is set alongside the table.
        val head =
            "Writes the table for ${preview.filters.joinToString(", ")} at ${describeSiteName(preview.site)}"
        if (shape == null) return "$head."
        // Bound filters this preview does not cover keep planning with the curve and are named by
        // name.
        val others = scope.filterUnbound(preview.filters).joinToString(", ")
        // With no uncovered bound filter, the text names other sites, or any filter outside the
        // table, as the curve's users.
        val carry = when {
            others.isEmpty() ->
                if (scope.multiSite) "other sites plan" else "any filter it does not cover plans"
            scope.multiSite -> "$others and other sites plan"
            else -> "$others plan"
        }
        return "$head and sets the curve to ${shape.separationDeg}°, ${formatDays(shape.widthDays)}, which $carry with."
    }

    /** Confirmation after a table is written. */
    fun describeTableWritten(
        name: String,
        site: String,
        shape: MoonCurve?,
        bound: MoonProfileBound,
    ): String {
        // The curve part is added only when a shape was written with the table.
        val curve =
            shape?.let { " and curve ${it.separationDeg}°, ${formatDays(it.widthDays)}" }.orEmpty()
        return "Profile $name: table at $site$curve written: it moves ${describeFilterTargets(bound)}. Save keeps it."
    }

    /** A Moon altitude band's label: "< 30°", "30–45°", "> 60°". */
    fun describeAltitudeBand(band: Int): String {
        // Band 0 lies below the first edge, band edges.size lies above the last edge, and band k
        // lies between edges[k-1] and edges[k]. With edges 30, 45 and 60, band 2 reads "45–60°"
        // and band 3 reads "> 60°".
        val edges = MoonReportBuilder.altitudeBands
        return when (band) {
            0 -> "< ${formatDegrees(edges.first())}"
            edges.size -> "> ${formatDegrees(edges.last())}"
            else -> "${formatDecimal(edges[band - 1])}–${formatDegrees(edges[band])}"
        }
    }

    /** A detail cell's threshold line. */
    fun describeCellThreshold(
        cells: List<List<Double?>>,
        r: Int,
        c: Int,
    ): String {
        // Column 0 is the Moon-down column. Column c ≥ 1 is altitude band c.
        val alt = if (c == 0) "Moon down" else "Moon ${describeAltitudeBand(c)} up"
        // Rows index the stock age steps, so r must be within MoonModel.ageSteps.
        val age = formatDays(MoonModel.ageSteps[r])
        val value = cells[r][c]
        // A null cell means avoid at any separation.
        val rest = if (value == null) "avoid." else "needs ${formatDegrees(value)}."
        return "$alt at $age: $rest"
    }

    /** "Moon-up dark hours, next lunation at <site> (186 h)". */
    fun describeDarkHours(
        preview: MoonTableBuild,
        hours: MoonVerdictHours,
    ): String = "Moon-up dark hours, next lunation at ${describeSiteName(preview.site)} (${hours.moonUpDark.formatHours()})"

    fun describeHoursUnavailable(reason: String) = "Hours unavailable: $reason"

    /** "Table 630 h · Your profile (28°, 2 d) 144 h · Suggested (28°, 4 d) 186 h". */
    fun describeHoursComparison(
        z: MoonSection,
        hours: MoonVerdictHours,
    ): String {
        // Needs both the section's profile and its suggested curve; each !! throws if that value
        // is null.
        val p = z.profile!!
        val s = z.curve!!
        return "Table ${hours.table.formatHours()} · Your profile (${formatDegrees(p.separationDeg)}, ${formatDays(p.widthDays)}) ${
            hours.profile.formatHours()
        } · Suggested (${s.separationDeg}°, ${formatDays(s.widthDays)}) ${hours.suggested.formatHours()}"
    }

    /**
     * Whole hours with grouping: 1234.6 reads "1,235 h".
     */
    private fun Double.formatHours(): String = "${roundToInt().formatCount()} h"

    /** How the table compares with the profile: where it is stricter and where looser. */
    fun describeComparison(c: MoonComparison): String {
        // Part levels exist only when the difference varies within a band, so their presence
        // selects the "every band" wording.
        val banded = c.stricterPart != null || c.looserPart != null
        // A specific band is named when the comparison is for one band. Otherwise the text covers
        // every band or every altitude.
        val where = c.band?.let { "With the Moon ${describeBandPosition(it)}" }
            ?: if (banded) "In every Moon-altitude band" else "At every Moon altitude"
        val parts = ArrayList<String>()
        // "Every age" takes precedence over the list of age spans.
        if (c.stricterEveryAge) {
            parts.add("stricter than your profile at every Moon age" + describePartLevel(c.stricterPart))
        } else if (c.stricter.isNotEmpty()) {
            parts.add(
                "stricter than your profile " + c.stricter.joinToString(", ") { describeAgeSpan(it) } +
                    describePartLevel(c.stricterPart)
            )
        }
        // "than your profile" is added to the looser clause only when no stricter clause already
        // said it, as in "stricter than your profile up to 5 d and looser from 9 d on".
        val than = if (parts.isEmpty()) " than your profile" else ""
        if (c.looserEveryAge) {
            parts.add("looser$than at every Moon age" + describePartLevel(c.looserPart))
        } else if (c.looser.isNotEmpty()) {
            parts.add(
                "looser$than " + c.looser.joinToString(", ") { describeAgeSpan(it) } +
                    describePartLevel(c.looserPart)
            )
        }
        // With neither clause, the table matches the profile to within 2° at every age.
        return "$where, " + (
            if (parts.isEmpty()) "the table matches your profile (within ${formatDegrees(2.0)}) at every Moon age"
            else "the table is " + parts.joinToString(" and ")
            ) + "."
    }

    /** Where in the band the difference shows, or nothing when it is uniform. */
    private fun describePartLevel(level: MoonPartLevel?): String = when (level) {
        // Null means the difference is uniform across the band, so nothing is added.
        null -> ""
        MoonPartLevel.LOW -> " with the Moon low in the band"
        MoonPartLevel.HIGH -> " with the Moon high in the band"
        MoonPartLevel.SOME -> " at some Moon altitudes in the band"
    }

    /**
     * The top band reads "above X", since "> X up" would be awkward.
     */
    private fun describeBandPosition(band: Int): String =
        if (band == MoonReportBuilder.altitudeBands.size) "above ${formatDegrees(MoonReportBuilder.altitudeBands.last())}"
        else "${describeAltitudeBand(band)} up"

    /** "from 4 d through new Moon to 7 d", "at 3 d", "up to 5 d", "from 9 d on", "from 6 to 11 d". */
    fun describeAgeSpan(span: MoonAgeSpan): String {
        // Checks run in order: a span wrapping through new Moon, a single age, a span starting at
        // 0, a span ending at the last age step, then a plain range. From 0 to 5 d reads "up to 5
        // d".
        val lastAge = MoonModel.ageSteps.last()
        return when {
            span.isInverted -> "from ${formatDays(span.fromDays)} through new Moon to ${formatDays(span.toDays)}"
            span.fromDays == span.toDays -> "at ${formatDays(span.fromDays)}"
            span.fromDays == 0.0 -> "up to ${formatDays(span.toDays)}"
            span.toDays == lastAge -> "from ${formatDays(span.fromDays)} on"
            else -> "from ${formatDecimal(span.fromDays)} to ${formatDays(span.toDays)}"
        }
    }

    /** "— Your profile 45°, 6 d (Lorentzian)" / "— Min Moon Separation 45°". */
    fun describeCurveSource(z: MoonSection): String {
        // A PROFILE section needs its profile to be non-null. Every other kind shows the Min Moon
        // Separation value.
        return if (z.kind == ProfileKind.PROFILE) {
            val p = z.profile!!
            "— Your profile ${formatDegrees(p.separationDeg)}, ${formatDays(z.profile.widthDays)} (Lorentzian)"
        } else {
            "— Min Moon Separation ${formatDegrees(z.minMoonSepDeg)}"
        }
    }

    /** "‒ ‒ Suggested 52°, 5 d (Lorentzian, from L-Pro, Clear)", or null without a suggestion. */
    fun describeSuggestedSource(z: MoonSection): String? {
        // Null without a suggested curve. The names are the same clear-fit filters that
        // describeFilterScope lists.
        val s = z.curve ?: return null
        val names = z.filters.filter { it.fit.isClear }.joinToString(", ") { it.filter }
        return "\u2012 \u2012 Suggested ${s.separationDeg}°, ${formatDays(s.widthDays)} (Lorentzian, from $names)"
    }

    /**
     * Same label as describeAltitudeBand, under another name.
     */
    fun describeAltitudeBandAt(band: Int): String = describeAltitudeBand(band)

    /** The detail chart's layers for a section and an optional table preview. */
    fun chartLayersFor(
        z: MoonSection,
        preview: MoonTableBuild?,
    ): Set<ChartLayer> = buildSet {
        // The current shape is always drawn. The suggestion is drawn only when it exists and the
        // profile is not missing.
        add(ChartLayer.CURRENT)
        if (z.curve !=
            null &&
            z.kind != ProfileKind.MISSING
        ) add(ChartLayer.SUGGESTED)
        // Table layers appear only with a preview. The avoid layer is added only when at least one
        // cell is avoid.
        if (preview != null) {
            add(ChartLayer.TABLE_STEPS)
            if (preview.nullCells > 0) add(ChartLayer.TABLE_AVOID)
        }
    }

    /** The detail chart's layers for a configured table. */
    fun tableChartLayers(preview: MoonAvoidanceTable): Set<ChartLayer> = buildSet {
        // A configured table always shows its steps. Avoid rows are shown only if some cell is
        // null.
        add(ChartLayer.CURRENT)
        add(ChartLayer.TABLE_STEPS)
        if (preview.cells.any { row -> row.any { it == null } }) add(ChartLayer.TABLE_AVOID)
    }

    /** True when the table uses the stock Moon-altitude and age grid. */
    fun isStockGrid(table: MoonAvoidanceTable): Boolean =
        table.altBandEdgesDeg == MoonReportBuilder.altitudeBands && table.agesDays == MoonModel.ageSteps

    /** The per-band step functions and, optionally, the avoid rows of a table. */
    fun tableChartInput(
        table: MoonAvoidanceTable,
        includeAvoidRows: Boolean = true,
    ): TableChartInput {
        // One step list per Moon-up band, 1 through n. Band 0 (Moon down) gets no step function
        // here.
        val steps = altitudeBands.map { bandSteps(table, it) }
        val rows = if (includeAvoidRows) avoidRows(table) else emptyList()
        return TableChartInput(steps, rows)
    }

    /**
     * Delegates to MoonWindowCalculator for one band's steps.
     */
    fun bandSteps(
        table: MoonAvoidanceTable,
        band: Int,
    ): List<MoonTableStep> = MoonWindowCalculator.steps(table, band)

    /** Bands that avoid somewhere, grouped by identical avoid masks. */
    fun avoidRows(table: MoonAvoidanceTable): List<AvoidRow> =
        altitudeBands
            .map { band -> band to bandSteps(table, band).map { it.deg == null } }
            .filter { (_, avoid) -> avoid.any { it } }
            .groupBy({ it.second }, { it.first })
            .map { (avoid, bands) -> AvoidRow(bands.sorted(), avoid) }
            .sortedBy { it.bands.first() }

    /** A run of bands: one range when contiguous, else each band listed. */
    fun describeBandRun(bands: List<Int>): String {
        // Expects a non-empty list of bands numbered 1 or more. A contiguous run is one range from
        // the first band's lower edge to the last band's upper edge, or "> low" when it reaches
        // the top band. A gapped run lists each band's label, separated by commas without spaces.
        val edges = MoonReportBuilder.altitudeBands
        val contiguous = bands.zipWithNext().all { (prev, next) -> next == prev + 1 }
        if (!contiguous) return bands.joinToString(",") { describeAltitudeBand(it) }
        val low = edges[bands.first() - 1]
        return if (bands.last() == edges.size) "> ${formatDegrees(low)}"
        else "${formatDecimal(low)}–${formatDegrees(edges[bands.last()])}"
    }

    /**
     * Avoid rows plot against Moon age. Without them, the chart plots efficiency against
     * separation.
     */
    fun chartAxisLabels(avoidRowsVisible: Boolean): Pair<String, String> =
        if (avoidRowsVisible) "Moon age (days)" to "Separation (°)" else "Separation (°)" to "Efficiency (%)"

    /**
     * The default view shows avoid rows.
     */
    fun defaultAxisLabels(): Pair<String, String> = chartAxisLabels(avoidRowsVisible = true)

    /**
     * Labels for the Moon-age against target-altitude chart.
     */
    fun altitudeAxisLabels(): Pair<String, String> = "Moon age (days)" to "Alt (°)"

    /**
     * Labels for the phase against separation chart.
     */
    fun phaseAxisLabels(): Pair<String, String> = "Moon phase" to "Sep (°)"

    /** Labels of a band axis from 0° up to [altDeg] (at least 1°). */
    fun bandAxisLabel(altDeg: Double): Pair<String, String> = "0°" to formatDegrees(altDeg.coerceAtLeast(1.0))

    /**
     * Legend label for the filter's model limit at the threshold.
     */
    fun describeLimitAtThreshold(r: MoonFilterView): String = "· · ${r.filter}'s limit at the threshold (model)"

    /** A lit range's label: "0–25% lit" for band 3. */
    fun describeBandRange(band: Int): String {
        // Index 0 is the brightest range, so band 3 reads "0–25% lit".
        val r = bandRanges[band]
        return "${formatFraction(r.start)}–${formatFraction(r.endInclusive)} lit"
    }

    /** The lit range a fraction falls in; the darkest when none matches. */
    fun litBandOf(fraction: Double): Int =
        bandRanges.indexOfFirst { fraction >= it.start }.let { if (it < 0) bandRanges.lastIndex else it }

    /** The midpoint fraction of a lit range. */
    fun litBandMidpoint(band: Int): Double {
        // The midpoint of a range: band 0 gives 0.875, band 3 gives 0.125.
        val r = bandRanges[band]
        return (r.start + r.endInclusive) / 2
    }

    /** The Y ceiling: highest efficiency rounded up to 25%, kept within 100..200. */
    fun yCeiling(subs: List<MoonSub>): Double {
        // The top efficiency is scaled to percent, rounded up to a multiple of 25 and clamped to
        // 100–200: 1.12 gives 112, which rounds up to 125. With no efficiencies at all, the
        // ceiling is 100.
        val top = subs.mapNotNull { it.efficiency }.maxOrNull()
        return (ceil((top ?: 0.0) * 100 / 25) * 25).coerceIn(100.0, 200.0)
    }

    /** Y ticks up to [ceiling]: every 25, or every 50 above 100. */
    fun yTicks(ceiling: Double): List<Double> {
        // A ceiling of 150 gives 0, 50, 100 and 150. The 1e-9 keeps a ceiling a hair under a
        // multiple from dropping its top tick.
        val step = if (ceiling > 100.0) 50.0 else 25.0
        return (0..(ceiling / step + 1e-9).toInt()).map { it * step }
    }

    /** The model's efficiency (percent) against separation for one lit range. */
    fun efficiencyCurve(
        scale: Double,
        litBand: Int,
        z: MoonSection,
    ): List<Pair<Double, Double>> {
        // Samples separations 1°, 4° and so on up to 178°, 60 points in all. The phase angle is
        // taken from the lit range's midpoint and both altitudes from the section, and efficiency
        // is scaled to percent.
        val phaseAngle = MoonBrightness.phaseAngleFromFraction(litBandMidpoint(litBand))
        return (1..180 step 3).map { sep ->
            sep.toDouble() to 100 * MoonModel.efficiency(scale, phaseAngle, sep.toDouble(), z.moonAltDeg, z.targetAltDeg)
        }
    }

    /** Readout of one measured point: UTC time, sub, efficiency, Moon geometry and target altitude. */
    fun describeObservation(bf: MoonSub): String {
        // Builds, for example, "2024-… UTC · target · efficiency 80% · Moon 60% lit, 30° up, 45°
        // away · target 50°". The efficiency segment is left out when it is null.
        val b = StringBuilder()
        // The sub's mid-exposure epoch seconds are printed in UTC.
        b.append(utcFormatter.format(Instant.ofEpochSecond(bf.sub.midEpochSec))).append(" UTC · ")
            .append(bf.sub.targetKey)
        bf.efficiency?.let { b.append(" · efficiency ${formatFraction(it)}") }
        val g = bf.geometry
        val moon = "Moon ${formatFraction(g.illumination)} lit, ${g.moonAltDeg.roundToInt()}° up, ${
            g.separationDeg.roundToInt()
        }° away"
        b.append(" · $moon")
        b.append(" · target ${bf.sub.altitudeDeg.roundToInt()}°")
        return b.toString()
    }

    /**
     * A DateTimeFormatter is immutable, so one instance serves every call.
     */
    private val utcFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneOffset.UTC)

    /** The sub nearest to (x, y) in scaled units, within [maxDistance]. */
    fun nearestSub(
        subs: List<MoonSub>,
        x: Double,
        y: Double,
        xOf: (MoonSub) -> Double,
        yOf: (MoonSub) -> Double,
        xScale: Double,
        yScale: Double,
        maxDistance: Double,
    ): MoonSub? =
        subs.map { it to hypot((xOf(it) - x) * xScale, (yOf(it) - y) * yScale) }
            .filter { it.second <= maxDistance }
            .minByOrNull { it.second }
            ?.first

    /**
     * Bound filters, filters any table covers (null when no table exists) and whether there are
     * several sites. Built by buildApplyScope and read by the curve and table Apply texts and by
     * CoverageText.
     */
    data class ApplyScope(
        val boundFilters: List<String>,
        val tableFilters: List<String>?,
        val multiSite: Boolean,
    ) {
        /** The bound filters that [filters] leaves out. */
        fun filterUnbound(filters: List<String>): List<String> = boundFilters.filter { it !in filters }
    }

    /**
     * Bands that share one avoid mask, with one flag per table step. Built by avoidRows and
     * ordered by the lowest band.
     */
    data class AvoidRow(
        val bands: List<Int>,
        val avoid: List<Boolean>,
    )

    /**
     * Chart overlays. baseChartLayers holds the default three, and chartLayersFor and
     * tableChartLayers add the rest.
     */
    enum class ChartLayer {
        SHADING,
        LIMIT,
        DOTS,
        CURRENT,
        SUGGESTED,
        TABLE_STEPS,
        TABLE_AVOID,
    }

    /**
     * The chart's per-band step lists, indexed from band 1, together with the avoid rows, as built
     * by tableChartInput.
     */
    data class TableChartInput(
        val steps: List<List<MoonTableStep>>,
        val avoidRows: List<AvoidRow>,
    )
}
