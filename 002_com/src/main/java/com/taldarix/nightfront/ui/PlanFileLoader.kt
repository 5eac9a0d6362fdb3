package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.PlanVariantStore
import com.taldarix.nightfront.app.PlanVariantsFile
import com.taldarix.nightfront.app.SeasonalPlanFile
import com.taldarix.nightfront.app.SeasonalPlanStore
import com.taldarix.nightfront.app.SiteEntryConfig
import java.io.File
import kotlinx.coroutines.CoroutineScope

// Loads the plan variants and the seasonal plan for a config file; a part is null when it was
// not requested or could not be loaded.
class PlanFileLoader(
    private val loadVariants: Boolean,
    private val configFile: File,
    private val loadPlan: Boolean,
    private val sites: List<SiteEntryConfig>,
    private val siteId: String?,
    private val otherSiteId: String?,
    private val analysis: AnalysisState,
    private val session: SeasonalPlanStore.StoreSession,
) {
    suspend fun runSuspend(scope: CoroutineScope): Pair<PlanVariantsFile?, SeasonalPlanFile?> {
        val variants = if (loadVariants) PlanVariantStore.tryLoadFile(configFile, false) else null
        val planFile = if (!loadPlan) null else try {
            // The plan is resolved against the other site only with at least two sites and two
            // distinct, known site ids; otherwise a site plan is chosen from the list.
            if (sites.size >= 2 && siteId != null && otherSiteId != null && otherSiteId != siteId) {
                SeasonalPlanStore.resolvePlan(configFile, otherSiteId, siteId, false, session)
            } else {
                analysis.chooseSitePlan(configFile, sites, siteId, session = session)
            }
        } catch (_: Throwable) {
            // A failed plan lookup leaves the file without a seasonal plan.
            null
        }
        return variants to planFile
    }
}
