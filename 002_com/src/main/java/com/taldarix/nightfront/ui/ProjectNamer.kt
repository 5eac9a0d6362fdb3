package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.MasterAnnotationDto
import com.taldarix.nightfront.processing.ResolvedMaster
import com.taldarix.nightfront.processing.RigIndexStore
import java.nio.file.Path

/**
 * Keeps [master]'s resolved key (gain, offset, readout mode, temperature, exposure, binning,
 * filter, rotation) as the annotation of its library copy [moved] in [rig]'s index, keyed by the
 * copy's path under the rig folder, so the key no longer depends on where the file came from.
 */
class ProjectNamer(
  private val blink: BlinkReviewer,
  private val rig: RigView,
  private val moved: Path,
  private val master: ResolvedMaster,
) {
  /** Null when the annotation was saved, else why it was not. */
  suspend fun runSuspend(): String? = RigIndexStore.saveMasterAnnotation(
    rig.folder,
    rig.folder.path.relativize(moved).joinToString("/"),
    MasterAnnotationDto(master.gain, master.offset, master.readoutModeName, master.tempC, master.exposureSec,
      master.binning, master.filter, master.rotatorDeg),
  )
}
