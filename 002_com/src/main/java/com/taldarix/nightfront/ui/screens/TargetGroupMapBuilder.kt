/*
 * Maps each season key to the cached season end of the group at the same index, for one site.
 */
package com.taldarix.nightfront.ui.screens

import com.taldarix.nightfront.ui.BookingForm
import com.taldarix.nightfront.ui.SeasonPlanner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal class TargetGroupMapBuilder(
    val keys: List<SeasonPlanner.Key>,
    val groups: List<List<BookingForm>>,
    val site: SeasonPlanner.Site,
) {
    suspend operator fun invoke(scope: CoroutineScope): Map<SeasonPlanner.Key, SeasonPlanner.SeasonEnd> {
        // linkedMapOf keeps list order; groups needs at least as many entries as keys, or
        // groups[i] throws.
        return linkedMapOf<SeasonPlanner.Key, SeasonPlanner.SeasonEnd>().also { map ->
            for (i in keys.indices) {
                // Stops before the next lookup when the scope is cancelled.
                scope.ensureActive()
                map[keys[i]] =
                    SeasonPlanner.cachedSeasonEnd(groups[i], keys[i], site)
            }
        }
    }
}
