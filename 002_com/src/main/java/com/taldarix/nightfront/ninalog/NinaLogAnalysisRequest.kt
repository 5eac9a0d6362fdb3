package com.taldarix.nightfront.ninalog

import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.TwilightType
import java.nio.file.Path
import java.time.ZoneId

/**
 * Every input one full log analysis run needs.
 */
data class NinaLogAnalysisRequest(
    val logFiles: List<Path>,
    val planFiles: List<Path> = emptyList(),
    val location: Location,
    val twilightType: TwilightType,
    val fallbackZone: ZoneId,
    val current: OverheadCurrentValues,
    val switches: AutofocusSwitches?,
    val hints: ScrubHints = ScrubHints(),
    val keptPlans: List<KeptPlanFile> = emptyList(),
    val movingTargetNames: Set<String> = emptySet(),
    val severalSites: Boolean = false,
    /** Location of the stored forecast history, or null when there is none. */
    val forecastHistoryConfig: Path? = null,
    /** PHD2 selection, or null when none is made. */
    val phd2: Phd2ReadRequest? = null,
)

/** The name the report builder and the analysis screens give the request. */
typealias LogAnalysisRequest = NinaLogAnalysisRequest
