package com.taldarix.nightfront.processing

import java.nio.file.Path
import java.util.Locale

/** Intake folder inside the rig folder. */
fun resolveIntakeDir(rig: RigFolder): Path = rig.path.resolve(".intake")

/** Human-readable size for the import summary. */
fun formatSize(bytes: Long): String =
  when {
    // The threshold is 2^30 bytes: 1_610_612_736 gives "1.5 GB" and 5_242_880 gives "5 MB".
    bytes >= 1L shl 30 -> "%.1f GB".format(Locale.ROOT, bytes / (1L shl 30).toDouble())
    else -> "%.0f MB".format(Locale.ROOT, bytes / (1L shl 20).toDouble())
  }
