package com.taldarix.nightfront.ui

import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.TwilightType
import java.time.LocalDate

/**
 * Notes shown when the chosen night has too little darkness to plan.
 */
internal object NightPlanMessages {
    /**
     * The message shown when none of [windows] spans at least ten minutes (600 s) of [twilight]
     * darkness on [nightDate]; null when one does. [fromForecast] picks the wording for a loaded forecast.
     */
    internal fun darknessNote(
        windows: List<LongRange>,
        nightDate: LocalDate,
        twilight: TwilightType,
        fromForecast: Boolean,
    ): String? {
        // Measured as last minus first, so 0..600 counts as ten minutes but 0..599 does not; an
        // empty list always yields a note.
        if (windows.any { (it.last - it.first) >= 600L }) return null
        // The enum name, lowercased, names the twilight type in the text.
        val type = twilight.name.lowercase()
        // A loaded forecast gets the refresh hint; otherwise the hint points to another date or a
        // shallower twilight type.
        return if (fromForecast)
            "No night to plan: the loaded forecast covers less than " +
                "10 minutes of $type darkness from $nightDate. " +
                "Refresh the forecast, or choose another date."
        else
            "No night to plan: there is less than 10 minutes of $type " +
                "darkness at this site on $nightDate. Choose another date, or a shallower " +
                "twilight type on the Setup page."
    }

    /** The note for [plan] when there is a plan, else [outOfDark]. */
    internal fun planOrFallback(plan: ImagingSession?, outOfDark: String?): String? =
        if (plan != null) sessionNote(plan) else outOfDark

    /** [outOfDark] plus a line that the chart still shows the last plan, when [plan] itself
     *  has no note; null otherwise. */
    internal fun chartNote(plan: ImagingSession?, outOfDark: String?): String? =
        if (plan != null && sessionNote(plan) == null && outOfDark != null)
            "$outOfDark The chart below still shows the plan session you last ran."
        else null

    /** The darkness note for [plan]'s own ranges, date and twilight type. */
    private fun sessionNote(plan: ImagingSession): String? =
        darknessNote(
            plan.twilightRanges,
            plan.nightDate,
            plan.criteria.twilightType,
            fromForecast = plan.weatherless == null && plan.forecastSlots.isNotEmpty(),
        )
}
