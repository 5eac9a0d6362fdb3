package com.taldarix.nightfront.ninalog

import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.TwilightType
import java.nio.file.Path
import java.time.ZoneId

/**
 * Inputs for one overhead scan, taken as a snapshot so the scan does not
 * read live state while it runs.
 */
data class OverheadScanRequest(
    val configFile: Path,
    val imagingSystemId: String?,
    val logsFolder: Path,
    val planFolder: Path?,
    val location: Location,
    val twilightType: TwilightType,
    val fallbackZone: ZoneId,
    val current: FrameBounds?,
    val switches: SwitchState?,
    val unsaved: CurrencyInfo?,
)
