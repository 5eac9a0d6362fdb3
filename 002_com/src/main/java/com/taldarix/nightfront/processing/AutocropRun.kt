package com.taldarix.nightfront.processing

import java.nio.file.Path

// One run's autocrops: a target per filter, and the path of the run's result file.
data class AutocropRun(
    val targets: List<AutocropTarget>,
    val resultPath: Path,
    val drizzleFactor: Double,
)
