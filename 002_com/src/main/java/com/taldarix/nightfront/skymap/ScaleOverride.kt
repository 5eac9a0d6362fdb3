package com.taldarix.nightfront.skymap

import java.nio.file.Path

/** A linear master to plate-solve in place of the posted picture, with its own [scale] (″/px) if known. */
data class ScaleOverride(val path: Path, val scale: Double?)
