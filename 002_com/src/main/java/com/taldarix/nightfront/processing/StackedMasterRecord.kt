package com.taldarix.nightfront.processing

import java.nio.file.Path
import kotlinx.serialization.Serializable

/**
 * Helpers and data shapes for assembling stacked masters.
 */
object StackedMasterRecord {

  /**
   * Translates each filter block of [planned] into [BlockFacts], keyed by its
   * [StackUnit], with the unit's form and integer-resample factor (default `1`).
   */
  fun toBlockFacts(
    planned: PlannedStack,
    forms: Map<StackUnit, Debayering>,
    resamples: Map<StackUnit, Int>
  ): List<BlockFacts> =
    planned.group.filterBlocks.map { block ->
      val unit = toStackUnit(planned.group.key, block)
      // unstackableReason is looked up by the block's fromIndex. form is null when the unit has no
      // form, and integerResample is 1 when the unit has no factor.
      BlockFacts(
        unit = unit,
        label = block.filter,
        unstackableReason = planned.unstackableFilters[block.fromIndex],
        fromIndex = block.fromIndex,
        frames = block.frames.map { f -> FrameFact(f.path.toString(), f.dateObs?.toEpochMilli()) },
        form = forms[unit]?.id,
        integerResample = resamples[unit] ?: 1)
    }

  /**
   * Re-keys per-unit [forms] by each block's fromIndex. Blocks whose unit has
   * no form yield no entry.
   */
  fun mastersByIndex(
    planned: PlannedStack,
    forms: Map<StackUnit, Debayering>
  ): Map<Int, Debayering> =
    planned.group.filterBlocks
      .mapNotNull { block ->
        forms[toStackUnit(planned.group.key, block)]?.let { block.fromIndex to it }
      }
      .toMap()

  /**
   * Resolves each unit's [Debayering] from its first frame's Bayer pattern.
   */
  fun resolveMasters(
    frames: List<FrameHeader>,
    unitByPath: Map<Path, StackUnit>,
    debayer: Boolean
  ): Map<StackUnit, Debayering> =
    firstFrameByUnit(frames, unitByPath).mapValues { (_, first) ->
      DebayerModeResolver.resolveMode(first.bayerPattern, debayer)
    }

  /**
   * Whether each unit's first frame has a nonblank Bayer pattern.
   */
  fun unitHasContent(
    frames: List<FrameHeader>,
    unitByPath: Map<Path, StackUnit>
  ): Map<StackUnit, Boolean> =
    firstFrameByUnit(frames, unitByPath).mapValues { (_, first) ->
      !first.bayerPattern.isNullOrBlank()
    }

  /**
   * Each unit's integer-resample factor, taken from its first frame via
   * [factorOf]. The first frame of a unit whose [factorByPath] entry differs
   * from that factor sets the factor for the whole unit instead.
   */
  fun resampleByUnit(
    frames: List<FrameHeader>,
    unitByPath: Map<Path, StackUnit>,
    factorOf: (FrameHeader) -> Int,
    factorByPath: Map<Path, Int>
  ): Map<StackUnit, Int> {
    // Every unit that has at least one frame in frames gets an entry here, so first[unit] below is
    // never null for a mapped frame. Units with no frame get no entry in the result.
    val first = firstFrameByUnit(frames, unitByPath).mapValues { (_, f) -> factorOf(f) }
    // Only the first differing frame of a unit overrides it.
    val overrides = HashMap<StackUnit, Int>()
    // Frames are scanned in list order, and once a unit has an override its later frames are not
    // consulted. For example, if the first factors are {A: 2} and A's frames have factorByPath
    // entries 2, 3, 4, then A becomes 3.
    for (frame in frames) {
      val unit = unitByPath[frame.path] ?: continue
      if (!overrides.containsKey(unit)) {
        val factor = factorByPath[frame.path]
        if (factor != null && first[unit] != factor) {
          overrides[unit] = factor
        }
      }
    }
    return first.mapValues { (unit, g) -> overrides[unit] ?: g }
  }

  /**
   * Re-keys a per-unit map by each block's fromIndex. Blocks whose unit has no
   * entry yield no entry.
   */
  fun booleanByIndex(
    planned: PlannedStack,
    flags: Map<StackUnit, Boolean>
  ): Map<Int, Boolean> =
    planned.group.filterBlocks
      .mapNotNull { block -> flags[toStackUnit(planned.group.key, block)]?.let { block.fromIndex to it } }
      .toMap()

  private fun firstFrameByUnit(
    frames: List<FrameHeader>,
    unitByPath: Map<Path, StackUnit>
  ): Map<StackUnit, FrameHeader> {
    // Insertion order keeps units in the order their first frame appears.
    val out = LinkedHashMap<StackUnit, FrameHeader>()
    for (frame in frames) {
      val unit = unitByPath[frame.path] ?: continue
      // putIfAbsent keeps the earliest frame, so "first" means first in list order. Frames whose
      // path has no unit are skipped.
      out.putIfAbsent(unit, frame)
    }
    return out
  }

  /** Assembles the rollup from completed master results and ledger verdicts. */
  fun buildStacked(
    planned: PlannedStack,
    results: List<MasterResult>,
    verdicts: List<FrameVerdict>,
    forms: Map<StackUnit, Debayering>,
    resamples: Map<StackUnit, Int>,
    debayer: Boolean,
    path: Path,
    lut: String
  ): BuildResult =
    buildStackedMasters(toBlockFacts(planned, forms, resamples), results, verdicts, null, debayer, path, lut)

  /**
   * Assembles stacked masters from [BlockFacts] plus completed [results] and
   * ledger [verdicts]. Successful results are matched to stackable blocks by
   * declared index; results sharing one index combine into a single entry.
   * Successful results whose index matches no stackable block are returned as
   * unmatched.
   */
  fun buildStackedMasters(
    blocks: List<BlockFacts>,
    results: List<MasterResult>,
    verdicts: List<FrameVerdict>,
    form: Debayering?,
    debayer: Boolean,
    path: Path,
    lut: String
  ): BuildResult {
    val produced = results.filter { it.ok }
    // With no successful result, the kept list is empty too, even for unstackable blocks.
    if (produced.isEmpty()) return BuildResult(emptyList(), emptyList())

    // Unstackable blocks are left out, so a result declaring their index ends up unmatched. If two
    // stackable blocks share a fromIndex, associateBy keeps the last one.
    val byUnit = blocks.filter { it.unstackableReason == null }.associateBy { it.fromIndex }
    val (matched, unmatched) =
      produced.partition { it.declaredFromIndex != null && it.declaredFromIndex in byUnit }
    // The non-null assertion holds because the partition above admitted only non-null indices.
    val byIndex = matched.groupBy { it.declaredFromIndex!! }
    val subsHealed =
      verdicts.filter { it.parseOutcome() in ProcessingOutcome.removable }.map { it.light }.toSet()
    val entries = mutableListOf<StackedMaster>()
    val kept = mutableListOf<KeptBlock>()
    // Unstackable blocks never appear in byIndex, so they always reach the kept branch with their
    // reason.
    for (block in blocks) {
      val group = byIndex[block.fromIndex]
      if (group == null) {
        // No master for this block: keep it, carrying the error of a failed
        // master with the same index if there is one.
        val failed =
          results.firstOrNull {
            // This searches all results, not only the successful ones. A failed result with a
            // blank error is ignored, and describe() then falls back to its generic text.
            !it.ok && it.declaredFromIndex == block.fromIndex && !it.error.isNullOrBlank()
          }
        kept.add(KeptBlock(block.unit, block.label, block.unstackableReason, failed?.error))
        continue
      }
      // Results writing the same output file collapse to one path.
      val rel = group.map { relativePath(path, Path.of(it.output)) }.distinct()
      // Capture dates of all frames, and of the frames not excluded by their verdict.
      val began = block.frames.mapNotNull { it.dateObsMillis }
      // Frames without dateObs are absent from both lists. Only frames whose path is in the
      // excluded set are dropped from built.
      val built = block.frames.filter { it.path !in subsHealed }.mapNotNull { it.dateObsMillis }
      // The block's own form wins; the caller-supplied form is the fallback.
      val f = block.form ?: form?.id
      entries.add(StackedMaster(block.unit, rel, began, built, f, debayer, lut, block.integerResample))
    }
    return BuildResult(entries, unmatched, kept)
  }

  /** Derives the [StackUnit] for a block from the group key and its first frame's filter. */
  fun toStackUnit(key: StackGroupKey, block: FilterBlock): StackUnit =
    StackUnit(
      target = key.target,
      binning = key.binning,
      filterKey = FrameMath.normalizeKey(block.frames.firstOrNull()?.filter)
    )

  fun unitFromFrame(frame: FrameHeader): StackUnit =
    StackUnit(
      target = FrameNameFormatter.normalizeFilter(frame.objectName),
      binning = FrameMath.dimensionString(frame),
      filterKey = FrameMath.normalizeKey(frame.filter)
    )

  /**
   * Each frame's [StackUnit], keyed by path, after object names are rewritten
   * by [ObjectNameRewriter].
   */
  fun framePathUnits(frames: List<FrameHeader>, names: ProjectObjectNames): Map<Path, StackUnit> =
    rewriteRecords(frames, names).associate { it.path to unitFromFrame(it) }

  /**
   * Merges run entries into the existing rollup: an existing entry sharing a
   * unit or any path with an incoming entry is replaced. With no incoming
   * entries the existing list is returned unchanged.
   */
  fun mergeMasters(
    existing: List<StackedMaster>,
    incoming: List<StackedMaster>
  ): List<StackedMaster> {
    // The same list instance is returned, not a copy.
    if (incoming.isEmpty()) return existing
    val incomingUnits = incoming.map { it.unit }.toSet()
    val incomingPaths = incoming.flatMap { it.paths }.toSet()
    // Incoming entries are not checked against each other. Surviving existing entries keep their
    // order and come before the incoming ones.
    val kept =
      existing.filterNot { e ->
        e.unit in incomingUnits || e.paths.any { it in incomingPaths }
      }
    return kept + incoming
  }

  /**
   * Merges run entries into the per-session rollup: [dates] are unioned with
   * the existing capture dates and sorted, [masters] are merged by
   * [mergeMasters], and [lut] becomes the rollup's LUT.
   */
  fun mergeLights(
    lights: StackedLights?,
    dates: Set<Long>,
    masters: List<StackedMaster>,
    lut: String
  ): StackedLights =
    StackedLights(
      dateObsMillis = (lights?.dateObsMillis.orEmpty().toSet() + dates).sorted(),
      stackedAtUtc = lut,
      masters = mergeMasters(lights?.masters.orEmpty(), masters))

  fun relativePath(base: Path, target: Path): String {
    val root =
      runCatching { base.toAbsolutePath().normalize() }.getOrNull()
    // If the target cannot be made absolute, it is used as given.
    val abs = runCatching { target.toAbsolutePath().normalize() }.getOrDefault(target)
    // A target equal to the base, or outside it, stays absolute.
    val useRelative = root != null && abs != root && runCatching { abs.startsWith(root) }.getOrDefault(false)
    // Only the relative form has backslashes turned into forward slashes. For example, with base
    // /data/run, the target /data/run/masters/Ha.fits gives "masters/Ha.fits", while /other/x.fits
    // gives "/other/x.fits".
    return if (root != null && useRelative) root.relativize(abs).toString().replace('\\', '/') else abs.toString()
  }

  /**
   * Resolves a (possibly relative) recorded path against [path].
   */
  fun resolvePath(path: Path, pathString: String): Path {
    val p = Path.of(pathString)
    // For a target inside the base this reverses relativePath: "masters/Ha.fits" against /data/run
    // gives /data/run/masters/Ha.fits.
    return if (p.isAbsolute) p else path.resolve(p)
  }

  /** Result of [buildStackedMasters]: the rollup entries, unmatched
   * results, and unstackable blocks kept (never stacked). */
  data class BuildResult(
    val entries: List<StackedMaster>,
    val unmatched: List<MasterResult>,
    val kept: List<KeptBlock> = emptyList()
  ) {
    override fun toString(): String = "Built(entries=$entries, unmatched=$unmatched, kept=$kept)"
  }

  /**
   * A unit-group that did not stack, with the reason it was unstackable
   * ([unstackableReason]) or, for a group whose own master failed, that
   * failure ([failureReason]).
   */
  data class KeptBlock(
    val unit: StackUnit,
    val label: String,
    val unstackableReason: String?,
    val failureReason: String?
  ) {
    /** One-line reason why the block was kept. */
    fun describe(): String =
      unstackableReason
        ?: failureReason?.let { "$label: $it" }
        ?: "$label: its master failed"

    override fun toString(): String =
      "Kept(unit=$unit, label=$label, unstackableReason=$unstackableReason, failureReason=$failureReason)"
  }

  /**
   * dateObsMillis is null when the frame had no dateObs, and such a frame adds no capture date.
   */
  @Serializable
  data class FrameFact(
    val path: String,
    val dateObsMillis: Long?
  )

  /**
   * Per-block facts as plain data. [frames] carry plain path+dateObs, not
   * [FrameHeader]. [fromIndex] is the index a master result's declared index
   * is matched against. [form] is the unit's form id.
   */
  @Serializable
  data class BlockFacts(
    val unit: StackUnit,
    val label: String,
    val unstackableReason: String?,
    val fromIndex: Int,
    val frames: List<FrameFact>,
    val form: String? = null,
    /**
     * The integer-resample factor for every frame of [unit]; `1` by default.
     */
    val integerResample: Int = 1
  )

}
