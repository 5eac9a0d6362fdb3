package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path

/**
 * Pure decision core for moving a project's calibrated frames into panel subfolders.
 *
 * [plan] touches no file: every gate, every lost-frame record and every unplaceable file is
 * decided from in-memory inputs, which [checkLayout] gathers from disk. The caller does the actual moves.
 */
object PanelMigrationPlanner {

    /**
     * Everything the planner needs to know about [project], gathered by the caller.
     *
     * @property lights the project's raw light frames.
     * @property calibrated the project's calibrated frames.
     * @property panelOfObject the mosaic panel of an object name, or null when it has none.
     */
    data class Context(
        val project: ProjectFolder,
        val lights: List<FrameHeader>,
        val calibrated: List<FrameHeader>,
        val panelOfObject: (String?) -> String?,
        val outputSubfolder: String,
        val layoutVersion: Int,
        val inboxPending: Boolean,
        val intakePending: Boolean,
    )

    /**
     * Lights of several panels that share the file name [name], but with fewer calibrated
     * frames of that name than there are panels.
     *
     * @property survivingPanel the panel of the first matching calibrated frame.
     * @property lostFrom the panels of those lights other than [survivingPanel].
     */
    data class Loss(
        val name: String,
        val filter: String?,
        val survivingPanel: String?,
        val lostFrom: List<String>,
    )

    data class Move(val from: Path, val to: Path)

    sealed interface MigrationResult {
        /** Nothing to migrate; [reason] says why. */
        data class UpToDate(val reason: String) : MigrationResult

        /** No frames were lost; the moves can be applied as they are. */
        data class CanMigrate(
            val moves: List<Move>,
            val unplaceable: List<Path>,
        ) : MigrationResult

        /** Some panels' frames collapsed into fewer calibrated files; [losses] lists them. */
        data class LostFrames(
            val losses: List<Loss>,
            val moves: List<Move>,
            val unplaceable: List<Path>,
        ) : MigrationResult {
            /**
             * Each lost panel adds one to the count for each shared name.
             */
            val lostFrameCount: Int get() = losses.sumOf { it.lostFrom.size }
        }

        /** Migration can't run right now; [reason] says why. */
        data class Refused(val reason: String) : MigrationResult
    }

    fun plan(ctx: Context): MigrationResult {
        // Layout version 1 and above is already organized by panel.
        if (ctx.layoutVersion >= 1) {
            return MigrationResult.UpToDate("${ctx.project.name} is already organized by panel.")
        }
        // These gates run before any frame is examined, so a refused plan never reports moves.
        if (ctx.intakePending) {
            return MigrationResult.Refused(
                "The rig's .intake\\ folder still holds files from an import. Finish or discard " +
                    "that import first — moving calibrated frames while one is running would race it.",
            )
        }
        if (ctx.inboxPending) {
            return MigrationResult.Refused(
                "${ctx.project.name} still has frames in Inbox\\ that have never been organized into " +
                    "Originals\\. Organize them first, so this check sees the whole project.",
            )
        }

        // A project without any mosaic panel keeps its flat layout.
        val panelByPath: Map<Path, String?> = ctx.lights.associate { it.path to ctx.panelOfObject(it.objectName) }
        // An empty light list also counts as having no panels.
        if (panelByPath.values.all { it == null }) {
            return MigrationResult.UpToDate(
                "${ctx.project.name} has no mosaic panels, so its calibrated frames are already in the " +
                    "right place.",
            )
        }

        val outputDir = resolveBelow(ctx.project, ctx.outputSubfolder)
        val panels = panelByPath.values.filterNotNull().distinct()

        // Lights of several panels that share one file name: when fewer calibrated frames match
        // that name than there are panels, the other panels' frames were lost.
        val calibratedByKey = ctx.calibrated.groupBy { CaseFolder.normalize(it.path.fileName.toString()) }
        // Lights without a panel never take part in name collisions.
        val panelLights = ctx.lights.filter { panelByPath[it.path] != null }
        val lightsByKey = panelLights.groupBy { CaseFolder.normalize(it.path.fileName.toString()) }

        // Only names shared by lights of two or more panels are checked. For example, if panels A,
        // B and C each have "L_001.fit" and one calibrated match comes from A, then A survives and
        // B and C are recorded as lost.
        val lostRecords = lightsByKey.mapNotNull { (_, frames) ->
            val framePanels = frames.mapNotNull { panelByPath[it.path] }.distinct()
            // Lights with the same name in the same panel count as one panel here.
            if (framePanels.size < 2) return@mapNotNull null // only one panel uses this name

            val candidateKeys = frames
                .flatMap { CalibratedFileNamer.candidateNames(it.path) }
                .map { CaseFolder.normalize(it) }
                .distinct()
            // A calibrated frame reached through several candidate names is counted only once.
            val matchingCalibrated = candidateKeys.flatMap { calibratedByKey[it].orEmpty() }.distinct()
            // No calibrated match at all is not counted as a loss. Only a partial collapse is
            // reported.
            if (matchingCalibrated.isEmpty() || matchingCalibrated.size >= framePanels.size) {
                return@mapNotNull null
            }

            // This is null when the surviving frame's object has no panel, so every panel of the
            // name goes into lostFrom.
            val survivingPanel = matchingCalibrated.firstOrNull()?.let { ctx.panelOfObject(it.objectName) }
            Loss(
                name = frames.first().path.fileName.toString(),
                filter = matchingCalibrated.firstOrNull()?.filter ?: frames.first().filter,
                survivingPanel = survivingPanel,
                lostFrom = framePanels.filter { it != survivingPanel },
            )
        }

        // Calibrated frames whose first folder below the output folder is already a panel stay
        // where they are; the rest move into their panel's folder.
        val moves = mutableListOf<Move>()
        val unplaceable = mutableListOf<Path>()
        for (m in ctx.calibrated) {
            // A path that cannot be made relative to the output folder is reported as unplaceable
            // instead of failing the whole plan.
            val rel = runCatching { outputDir.relativize(m.path) }.getOrNull()
            if (rel == null || rel.nameCount == 0) {
                unplaceable.add(m.path)
                continue
            }
            val alreadyRightShape = panels.any { FileNameSanitizer.sameFileName(rel.getName(0).toString(), it) }
            if (alreadyRightShape) continue
            val targetFolder = FileNameSanitizer.sanitizeWithFallback(ctx.panelOfObject(m.objectName))
            // A frame whose object yields no usable folder name is reported, not moved.
            if (targetFolder == null) {
                unplaceable.add(m.path)
                continue
            }
            // The whole relative path is kept under the panel folder, so outputDir/sub/x.fit
            // becomes outputDir/P1/sub/x.fit.
            moves.add(Move(m.path, outputDir.resolve(targetFolder).resolve(rel)))
        }

        // This is up to date only when nothing would move, nothing was lost and nothing is
        // unplaceable.
        if (moves.isEmpty() && lostRecords.isEmpty() && unplaceable.isEmpty()) {
            return MigrationResult.UpToDate(
                "${ctx.project.name}'s calibrated frames are already organized by panel.",
            )
        }
        // Any loss takes precedence over a clean migration. Both lists are sorted so the same
        // input always gives the same order.
        return if (lostRecords.isEmpty()) {
            MigrationResult.CanMigrate(
                moves = moves.sortedBy { it.from.toString() },
                unplaceable = unplaceable.sorted(),
            )
        } else {
            MigrationResult.LostFrames(
                losses = lostRecords.sortedBy { it.name },
                moves = moves.sortedBy { it.from.toString() },
                unplaceable = unplaceable.sorted(),
            )
        }
    }

    /**
     * Plans [project]'s panel layout from its frames on disk: its lights and calibrated frames as [index] names
     * their folders, each object's panel by [panelOfObject], the rig's layout version, and whether its inbox or
     * the rig's .intake\ folder still holds files.
     */
    fun checkLayout(project: ProjectFolder, index: ProcessingIndex, panelOfObject: Map<String, String>): MigrationResult {
        val collector = FrameCollector(PlatformSelector.forCurrentOs(), PersistentHeaderCache.load(project.rig, index))
        fun frames(folder: String) = collector.collect(listOf(resolveBelow(project, folder)), project.rig.path).headers
        fun holdsFiles(dir: Path) = Files.isDirectory(dir) && Files.walk(dir).use { paths -> paths.anyMatch(Files::isRegularFile) }
        return plan(Context(project, frames(index.lightsSubfolder), frames(index.outputSubfolder), { it?.let(panelOfObject::get) },
            index.outputSubfolder, index.layoutVersion, holdsFiles(resolveBelow(project, index.inboxSubfolder)),
            holdsFiles(resolveIntakeDir(project.rig))))
    }

    /**
     * One line per panel and filter, counting the frames that panel lost, sorted by panel and
     * then by filter.
     */
    fun describeLosses(losses: List<Loss>): List<String> =
        losses
            .flatMap { loss -> loss.lostFrom.map { panel -> panel to (loss.filter ?: "no filter") } }
            .groupingBy { it }
            .eachCount()
            .entries
            .sortedWith(compareBy({ it.key.first }, { it.key.second }))
            .map { (panelAndFilter, count) ->
                val (panel, filter) = panelAndFilter
                "$panel lost $count $filter frame(s)"
            }
}
