package com.taldarix.nightfront.planning

import com.taldarix.nightfront.climate.DarknessCalculator
import com.taldarix.nightfront.scheduler.FeasibilityCalculator
import com.taldarix.nightfront.scheduler.FeasibilityGrid

/**
 * Builds an observing program for the targets of one session.
 */
object TargetPlanner {
    /** Plans with the session's feasibility grid, the clear-sky fractions and the context's ratio table. */
    fun plan(
        context: RecommenderContext,
    ): ObservingProgram {
        val session = context.session
        // The grid is rebuilt from the session on every call; planWith lets a caller supply one
        // instead.
        val feasibility = FeasibilityCalculator.buildResult(session).grid
        val temperatures = computeTemperatures(context)
        return planWith(context, feasibility, temperatures, ratios = RatioTable.build(context))
    }

    /** Clear-sky fraction for each usable night. */
    fun computeTemperatures(context: RecommenderContext): DoubleArray {
        val session = context.session
        val criteria = session.criteria
        val nights = context.usableNights
        // Index g matches usableNights order, so fraction g belongs to night g.
        return DoubleArray(nights.size) { g ->
            DarknessCalculator.getClearSkyFraction(
                nights[g].date, session.location, criteria.twilightType,
                context.siteClimate, context.gapWeight,
            )
        }
    }

    /**
     * Builds the program from the given grid and fractions. When the
     * context's usable count is below the coverage's night limit, a second
     * coverage limited to that count is used; without [ratios] an empty
     * table sized to the target count is taken.
     */
    fun planWith(
        context: RecommenderContext,
        feasibility: FeasibilityGrid,
        temperatures: DoubleArray,
        maxPicks: Int = DEFAULT_MAX_PICKS,
        ratios: RatioTable? = null,
    ): ObservingProgram {
        val coverage = NightCoverage(context, feasibility, temperatures)
        // With nightLimit 7 and usableCount 5, the active coverage spans 5 nights, while the full
        // coverage is still handed to the builder.
        val active = if (context.usableCount >= coverage.nightLimit) coverage
        else NightCoverage(context, feasibility, temperatures, context.usableCount)
        // The empty table is sized from the full coverage, not the limited one.
        val table = ratios ?: RatioTable.newEmpty(coverage.targetCount)
        return ScheduleBuilder(active, coverage, maxPicks, table).build()
    }

    /** Default number of picks. */
    private const val DEFAULT_MAX_PICKS = 10
}
