package com.taldarix.nightfront.processing

import java.nio.file.Path
import java.time.Duration

/**
 * One Siril stacking run: the Siril executable, the groups to stack, the run directory, where the run's result is
 * written, and the timeout for each stage.
 */
data class SirilStackRunRequest(
    val exe: Path,
    val groups: List<SirilStackGroup>,
    val runDir: Path,
    val resultPath: Path,
    val perStageTimeout: (PipelineStage) -> Duration,
) {
    init {
        // The match is exact and case-sensitive. A root path, whose file name is null, always
        // passes.
        require(resultPath.fileName?.toString() != "result.json") {
            "a stacking run must not write result.json — calibration resume pools every file of that name and would treat this run's inputs as already calibrated"
        }
    }
}
