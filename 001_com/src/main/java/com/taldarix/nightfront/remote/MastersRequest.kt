package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.CalibrationEngine
import com.taldarix.nightfront.processing.FlatIntegrationSettings
import com.taldarix.nightfront.processing.GroupCatalog
import java.nio.file.Path

/**
 * What a masters run needs: the engine, the groups, the flat-integration settings and the
 * run directory.
 */
data class MastersRequest(
    val engine: CalibrationEngine,
    val groups: List<GroupCatalog.GroupEntry>,
    val flatIntegration: FlatIntegrationSettings,
    val runDir: Path,
)
