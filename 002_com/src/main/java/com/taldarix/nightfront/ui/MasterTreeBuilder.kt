package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.DuplicateFinder
import com.taldarix.nightfront.processing.FileLocation
import com.taldarix.nightfront.processing.FrameKind
import com.taldarix.nightfront.processing.FrameMath
import com.taldarix.nightfront.processing.LightGroupKey
import com.taldarix.nightfront.processing.MasterGroupKey
import com.taldarix.nightfront.processing.ResolvedMaster
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.math.abs

/**
 * Builds the hierarchical masters tree from the known-master rows: the masters that fit
 * first, then the others.
 */
object MasterTreeBuilder {
  /** Message for a calibration type without known masters. */
  fun noMastersMessage(kind: FrameKind): String =
    "no ${kind.name.lowercase()} masters known in this rig"

  /**
   * Keeps the masters of the given calibration types. Same filename as a rig-library master
   * makes the project copy dead weight, so those rows are dropped.
   */
  fun dropShadowedCopies(
    masters: List<ResolvedMaster>,
    calibrationTypes: Set<FrameKind>,
  ): List<ResolvedMaster> {
    // Names are compared lowercased, so the match ignores case. The set is built before the type
    // filter, so a library master of any calibration type shadows a project copy with the same
    // name.
    val libraryFileNames =
      masters
        .filter { it.location == FileLocation.LIBRARY }
        .map { it.header.path.fileName.toString().lowercase() }
        .toSet()
    return masters.filter { it.calibration in calibrationTypes }.filter { master ->
      !(master.location == FileLocation.PROJECT_COPY &&
        (master.header.path.fileName.toString().lowercase() in libraryFileNames))
    }
  }

  /**
   * Whether a master fits a light group: the filter only counts for flats, and a value
   * unknown on either side matches.
   */
  fun matchesTarget(
    calibration: FrameKind,
    master: ResolvedMaster,
    target: LightGroupKey,
  ): Boolean =
    (calibration != FrameKind.FLAT || master.filter == null || target.filter == null ||
      master.filter == target.filter) &&
      (master.gain == null || target.gain == null || master.gain == target.gain) &&
      (master.offset == null || target.offset == null || master.offset == target.offset) &&
      (master.binning == null || target.binning == null || master.binning == target.binning)

  /** Whether a master fits a group's settings; a value unknown on either side matches. */
  fun matchesGroup(
    master: ResolvedMaster,
    group: MasterGroupKey,
  ): Boolean =
    (master.gain == null || group.gain == null || master.gain == group.gain) &&
      (master.offset == null || group.offset == null || master.offset == group.offset) &&
      (master.readoutModeName == null || group.readoutModeName == null ||
        master.readoutModeName == group.readoutModeName) &&
      (master.binning == null || group.binning == null || master.binning == group.binning)

  /**
   * Lay out a project's known masters as "which ones fit".
   *
   * Two sections, fit and other. Each holds the flat groups by night (criteria → settings →
   * files) and, per other calibration type, one branch per settings group. In the fit section
   * the flat groups sort by rotation fit, then by nearest project night, and the top group
   * starts open. A group without a single matching master is omitted; a section with none
   * is omitted.
   */
  private val MASTER_TYPES: List<FrameKind> = listOf(
    FrameKind.BIAS, FrameKind.DARK, FrameKind.DARKFLAT
  )

  fun buildModel(
    knownMasters: List<ResolvedMaster>,
    fits: (ResolvedMaster) -> Boolean,
    projectNights: Collection<LocalDate>,
    options: View,
    fitOnly: Boolean = false,
    targetAngleDeg: Double? = null,
  ): Model {
    val sections = ArrayList<Branch>()
    val initiallyOpen = LinkedHashSet<String>()
    // These are the paths of masters that share a DuplicateFinder key with at least one other
    // master. Their leaves later show the header source so the copies can be told apart.
    val duplicateFiles =
      knownMasters
        .groupBy { DuplicateFinder.keyOf(it) }
        .values
        .filter { it.size > 1 }
        .flatten()
        .map { it.header.path }
        .toSet()
    val flatMasters = knownMasters.filter { it.calibration == FrameKind.FLAT }
    val criteria = NightGrouper.groupByNight(
        masters = flatMasters,
        splitByRotator = options.matchRotation,
        nightOf = options.nightOf,
        includeOffset = options.showOffset,
        includeReadoutMode = options.showReadout)
    // Only types with at least one known master get branches; this count also decides the label
    // prefix.
    val masterTypes = MASTER_TYPES.filter { type ->
      knownMasters.any { it.calibration == type }
    }
    val masterCriteria = masterTypes.associateWith { type ->
      NightGrouper.groupBySettings(
          masters = knownMasters.filter { it.calibration == type },
          includeOffset = options.showOffset,
          includeReadoutMode = options.showReadout)
    }

    // The fit section is built before the other one. Every master goes to exactly one section,
    // because sectionFits compares fits(master) with wantsFit.
    for (section in listOf("fit" to true, "other" to false)) {
      val (branchKey, wantsFit) = section
      val sectionFits = { master: ResolvedMaster -> fits(master) == wantsFit }
      val sectionChildren = ArrayList<Branch>()

      /** One criteria-grouped flat — the shared shape of both branches. */
      fun addFlatGroup(group: NightGrouper.MasterGroup, groupIndex: Int) {
        val criteriaPath = "$branchKey|FLAT|${group.label}"
        val settingsChildren = ArrayList<Branch>()
        for (settings in group.settings) {
          val settingsPath = "$criteriaPath|${settings.keyText}"
          // Only the top flat group after sorting opens, and only in the fit section.
          if (wantsFit && groupIndex == 0) initiallyOpen.add(settingsPath)
          settingsChildren +=
            Branch(
                settingsPath,
                settings.keyText,
                "${DuplicateFinder.countDistinctKeys(settings.masters)} filter(s)",
                settings.masters.map {
                  // Dimming applies only to leaves in the other section, and only when fitOnly is
                  // set.
                  makeLeaf(branchKey, it, options, fitOnly && !wantsFit, it.header.path in duplicateFiles)
                })
        }
        if (wantsFit && groupIndex == 0) initiallyOpen.add(criteriaPath)
        // Day age first, then the identities.
        sectionChildren +=
          Branch(
              criteriaPath,
              group.label,
              listOfNotNull(
                      group.night?.let { ShotDateFormatter.daysAgoLabel(it, options.today) },
                      group.masters
                        .map { NightGrouper.displayName(it) }
                        .distinct()
                        .sorted()
                        .joinToString(", "))
                  .joinToString(" · "),
              settingsChildren)
      }
      // Each group keeps only the settings that still hold masters of this section. The group's
      // masters are rebuilt from those, so the criteria detail names only this section's masters.
      val ordered =
        criteria
          .mapNotNull { group ->
            val kept = group.settings.mapNotNull { settings ->
                  val filtered = settings.masters.filter(sectionFits)
                  if (filtered.isEmpty()) null else settings.copy(masters = filtered)
                }
            if (kept.isEmpty()) null
            else group.copy(masters = kept.flatMap { it.masters }, settings = kept)
          }.let { groups ->
            if (wantsFit)
              // The sort is stable, so groups that tie on both keys keep the grouper's order. The
              // other section is not sorted at all.
              groups.sortedWith(
                  compareBy(
                      { fitScore(it, options, targetAngleDeg) },
                      { nearestNightDistance(it.night, projectNights) }))
            else groups
          }
      ordered.forEachIndexed { index, group -> addFlatGroup(group, index) }
      // Other calibration types: one branch per settings group, holding its matching masters.
      for (type in masterTypes) {
        for (settings in masterCriteria.getValue(type)) {
          val fittingMasters = settings.masters.filter { sectionFits(it) }
          if (fittingMasters.isEmpty()) continue
          val groupPath = "$branchKey|$type|${settings.keyText}"
          // In the fit section every non-flat settings group starts open, not just the first.
          if (wantsFit) initiallyOpen.add(groupPath)
          // The type prefix is added only when more than one of bias, dark and darkflat is
          // present.
          val groupLabel =
            if (masterTypes.size > 1) "${type.name.lowercase()} · ${settings.keyText}" else settings.keyText
          // Darks list their exposure lengths.
          val typeDetail =
            if (type == FrameKind.DARK || type == FrameKind.DARKFLAT)
              // Masters without an exposure are skipped. For example, 300.0, 60.0 and 60.0 give
              // "60s, 300s".
              fittingMasters
                .mapNotNull { it.exposureSec }
                .distinct()
                .sorted()
                .joinToString(", ") { formatSeconds(it) }
            else ""

          sectionChildren +=
            Branch(
                groupPath,
                groupLabel,
                listOf(
                    "${DuplicateFinder.countDistinctKeys(fittingMasters)} master(s)",
                    typeDetail,
                    ShotDateFormatter.describeRange(
                        fittingMasters.map { it.header.dateObs }, options.zone))
                    .filter { it.isNotEmpty() }
                    .joinToString(" · "),
                fittingMasters.map { fileGroup ->
                  makeLeaf(
                      branchKey, fileGroup, options, fitOnly && !wantsFit,
                      fileGroup.header.path in duplicateFiles)
                })
        }
      }
      if (sectionChildren.isEmpty()) continue
      // Count masters, not rows.
      val masterCount = sectionChildren.flatMap { leavesOf(it) }.map { it.master }
      val masters = DuplicateFinder.countDistinctKeys(masterCount)
      sections +=
        Branch(
            branchKey,
            if (wantsFit) "Fits this group" else "Other masters",
            "$masters master(s)",
            sectionChildren)
    }

    // This return comes before first(), which would throw on an empty list.
    if (sections.isEmpty()) return Model(sections, initiallyOpen)
    // The first section is open by default.
    initiallyOpen.add(sections.first().key)
    return Model(sections, initiallyOpen)
  }

  /** Branch nodes carry aggregated counts; leaves carry one master. */
  sealed interface TreeNode

  data class Branch(
    /** Stable across rebuilds so the open-set survives a rebuild. */
    val key: String,
    val label: String,
    /** Aggregated summary, e.g. "2 master(s)". */
    val detail: String,
    val children: List<TreeNode>,
  ) : TreeNode

  data class Leaf(
    val key: String,
    val master: ResolvedMaster,
    /** Formatted display text of the master. */
    val text: String,
    val tip: String,
  ) : TreeNode

  data class Model(val sections: List<Branch>, val initiallyOpen: Set<String>) {
    val isEmpty: Boolean get() = sections.isEmpty()
  }

  data class View(
    val showOffset: Boolean,
    val showReadout: Boolean,
    val matchRotation: Boolean,
    val nightOf: (ResolvedMaster) -> LocalDate?,
    val today: LocalDate,
    val zone: ZoneId,
    /** Display label for a master's project-local origin; null when there is none. */
    val projectOf: (ResolvedMaster) -> String?,
  )

  /**
   * The leaf key is the section key plus the file path. It stays stable across rebuilds for the
   * same file in the same section.
   */
  private fun makeLeaf(
    branchKey: String,
    master: ResolvedMaster,
    options: View,
    dim: Boolean,
    duplicate: Boolean,
  ): Leaf =
    Leaf(
        "$branchKey|${master.header.path}",
        master,
        describeMaster(master, options, dim, duplicate),
        master.header.path.toString())

  /**
   * Rotation-only fit score: 0 when rotation is not matched or no target angle is given,
   * else the separation from the target; a group without rotation sorts last.
   */
  private fun fitScore(group: NightGrouper.MasterGroup, options: View, targetAngleDeg: Double?): Double {
    /**
     * Here all groups score 0.0, so the order falls through to night distance.
     */
    if (!options.matchRotation || targetAngleDeg == null) return 0.0
    /**
     * Double.MAX_VALUE sorts a group without a rotation after every group that has one.
     */
    val flat = group.rotDeg ?: return Double.MAX_VALUE
    val sep = FrameMath.angularSeparation(flat, targetAngleDeg)
    // Everything within 1° reads, and sorts, as an exact match.
    return if (sep <= 1.0) 0.0 else sep
  }

  /** Distance in nights between a flat group and the nearest project night. */
  private fun nearestNightDistance(
    groupNight: LocalDate?,
    projectNights: Collection<LocalDate>,
  ): Long {
    // Long.MAX_VALUE sorts undated groups last. With no project nights, every group ties on this
    // key.
    if (groupNight == null || projectNights.isEmpty()) return Long.MAX_VALUE
    // DAYS.between is signed, so abs is needed. For example, project nights 3 days before and 10
    // days after the group give a distance of 3.
    return projectNights.minOf { abs(ChronoUnit.DAYS.between(it, groupNight)) }
  }

  fun describeMaster(
    master: ResolvedMaster,
    options: View,
    dim: Boolean,
    duplicate: Boolean,
  ): String {
    val parts = ArrayList<String>()
    // Filter first: with several filter groups in one section, the filter tells rows
    // apart before the rest of the identity (rotation, date) does.
    if (master.calibration == FrameKind.FLAT || master.calibration == FrameKind.DARKFLAT) {
      parts += NightGrouper.displayName(master)
    }
    if (master.calibration == FrameKind.FLAT) {
      // Flats: rotation and date are the identity.
      master.rotatorDeg?.let { parts += "ROT %.1f°".format(it) }
    }
    if (master.calibration == FrameKind.DARK || master.calibration == FrameKind.DARKFLAT) {
      // Exposures: the length.
      master.exposureSec?.let { parts += formatSeconds(it) }
    }
    // Flats: shoot night; day-calibrations: capture moment.
    parts +=
      if (master.calibration == FrameKind.FLAT)
        ShotDateFormatter.describeDate(options.nightOf(master), options.today)
      else ShotDateFormatter.describeInstant(master.header.dateObs, options.today, options.zone)
    // Then the settings: gain, offset, readout mode and temperature.
    parts += buildString {
      append("G${master.gain ?: "?"}")
      if (options.showOffset) append(" O${master.offset ?: "?"}")
      if (options.showReadout) append(" RM ${master.readoutModeName ?: "?"}")
      // °C follows the number: dropping the field must drop the unit with it.
      master.tempC?.let { append(" ${it}°C") }
        ?: run { if (master.calibration != FrameKind.FLAT) append(" ?°C") }
    }

    parts += describeSource(master, options)
    // The source name is added only for duplicates, to tell apart rows that would otherwise read
    // the same.
    if (duplicate) parts += master.header.format.name
    if (dim) parts += "differs"
    return parts.joinToString(" · ")
  }

  fun describeSource(master: ResolvedMaster, options: View): String =
    if (master.location == FileLocation.PROJECT_LOCAL)
      /**
       * If projectOf returns null, the plain "project-local" label is used.
       */
      options.projectOf(master)?.let { "project-local ($it)" } ?: sourceName(master.location)
    else sourceName(master.location)

  fun sourceName(location: FileLocation): String =
    when (location) {
      FileLocation.LIBRARY -> "library"
      FileLocation.PROJECT_COPY -> "project copy"
      FileLocation.PROJECT_LOCAL -> "project-local"
      FileLocation.EXTERNAL -> "external"
    }

  fun leavesOf(node: TreeNode): List<Leaf> =
    when (node) {
      is Branch -> node.children.flatMap { leavesOf(it) }
      is Leaf -> listOf(node)
    }

  /**
   * Whole seconds print without a decimal, so 60.0 gives "60s" while 2.5 gives "2.5s".
   */
  private fun formatSeconds(sec: Double): String = if (sec % 1.0 == 0.0) "${sec.toLong()}s" else "${sec}s"
}
