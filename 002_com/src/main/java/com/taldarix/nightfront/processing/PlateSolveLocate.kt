package com.taldarix.nightfront.processing

import java.nio.file.Path

/** Result path of a solve and the points located in it. */
data class PlateSolveLocate(
    val resultPath: Path,
    val points: List<SkyPoint>,
)
