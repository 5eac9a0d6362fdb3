package com.taldarix.nightfront.ninalog

import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.TwilightType
import java.nio.file.Path
import java.time.ZoneId

/** Everything one scan pass reads.
 *
 *  @property current current overhead values, or `null` when none are known.
 *  @property switches autofocus switches, or `null` when none are given.
 *  @property unsaved unsaved overhead inputs, or `null` when none are given.
 *  @property movingTargetNames the names of moving targets. */
data class OverheadScanRequest(
    val configFile: Path,
    val imagingSystemId: String?,
    val logsFolder: Path,
    val planFolder: Path?,
    val location: Location,
    val twilightType: TwilightType,
    val fallbackZone: ZoneId,
    val current: OverheadCurrentValues?,
    val switches: AutofocusSwitches?,
    val unsaved: UnsavedOverheadInputs?,
    val movingTargetNames: Set<String>,
    val phd2Folder: Path?,
)
