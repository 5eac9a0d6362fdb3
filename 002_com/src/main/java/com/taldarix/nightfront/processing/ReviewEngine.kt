package com.taldarix.nightfront.processing

import com.taldarix.nightfront.processing.CalibrationMatcher.MasterMatch
import java.nio.file.Path
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object ReviewEngine {

    /**
     * One build of library masters: masters of one kind and DATE-OBS that are duplicates of each
     * other or share a file stem.
     */
    data class MasterBuild(
        val kind: FrameKind,
        val dateObs: Instant,
        val files: List<ResolvedMaster>,
    ) {
        val filePaths: List<Path> get() = files.map { it.header.path }
    }

    /**
     * The key flats are compared on. Rotation is only part of it when flats are matched on
     * rotation; near rotations then share one cluster value.
     */
    private data class FlatKey(
        val filter: String?,
        val gain: Int?,
        val offset: Int?,
        val readoutModeName: String?,
        val binning: String?,
        val rotationCluster: Double?,
    )

    /** A file the user pinned to keep; a build holding it is kept with a reason naming [label]. */
    data class Pin(val path: Path, val label: String)

    /**
     * What one project knows about the masters it uses. [localMasters] are that project's own
     * working-copy masters. [onlineOnlyLights] / [failed] count lights and frames the scan could
     * not read.
     */
    data class ProjectInput(
        val name: String,
        val associations: List<Association>,
        val localMasters: List<ResolvedMaster>,
        val onlineOnlyLights: Int,
        val failed: Int,
        val matchRotation: Boolean,
    )

    data class ReviewInput(
        val library: List<ResolvedMaster>,
        val projects: List<ProjectInput>,
        val pins: List<Pin>,
        val matchFlatsOnRotation: Boolean,
        /** The scan's own root errors; any withholds the review. */
        val rootErrors: List<String>,
        val zone: ZoneId,
    )

    enum class Verdict { ARCHIVABLE, KEPT }

    data class ReviewRow(
        val build: MasterBuild,
        val verdict: Verdict,
        /** Newest date of the masters that supersede every file of the build. */
        val supersededBy: Instant,
        /** Every reason, blocking or advisory, in discovery order. */
        val reasons: List<String>,
    ) {
        val reasonText: String get() = reasons.joinToString("; ")
    }

    data class ReviewResult(val rows: List<ReviewRow>, val withheld: String?) {
        fun archivableRows(): List<ReviewRow> = rows.filter { it.verdict == Verdict.ARCHIVABLE }
        fun keptRows(): List<ReviewRow> = rows.filter { it.verdict == Verdict.KEPT }
    }

    /** The whole decision over one already-scanned snapshot. Pure. */
    fun review(input: ReviewInput): ReviewResult {
        // Any scan root error withholds the whole review, with no rows at all, so no build is
        // judged on a partial scan.
        if (input.rootErrors.isNotEmpty()) {
            return ReviewResult(emptyList(), "Not reviewed: ${input.rootErrors.joinToString("; ")}")
        }
        // Only library masters are reviewed or can supersede; project copies enter only through
        // ProjectInput.localMasters.
        val library = input.library.filter { it.location == FileLocation.LIBRARY }
        val flatKeys = flatKeys(library, input.matchFlatsOnRotation)
        // Every library flat has an entry in flatKeys, so getValue finds one for any flat passed
        // here.
        fun keyOf(master: ResolvedMaster): Any =
            if (master.frameType == FrameKind.FLAT) flatKeys.getValue(master) else identityKey(master)
        val builds = groupMasters(library)
        return ReviewResult(builds.mapNotNull { build ->
            // Only builds superseded by a later master are reviewed.
            latestSuperseding(build, library, ::keyOf)?.let { latest ->
                val reasons = buildList {
                    // Pins come first, so a pinned build is never empty here and is always kept.
                    addAll(pinnedReasons(build, input))
                    if (build.kind == FrameKind.FLAT) {
                        val blocking = blockingSummary(build, input.projects)
                        addAll(blocking.blocking)
                        addAll(unreadableReasons(build, input.projects))
                        // The early return leaves buildList and emits the archivable row;
                        // otherwise the collected reasons fall through to the KEPT row.
                        if (isEmpty()) return@mapNotNull ReviewRow(build, Verdict.ARCHIVABLE, latest,
                            listOf("${replacedByText(build, latest, input.zone)}; ${blocking.standInSummary}"))
                    } else {
                        // Builds that are not flats are judged only on whether they are still the
                        // chosen master for their key, not on project use.
                        addAll(masterKeyReasons(build, library))
                        if (isEmpty()) return@mapNotNull ReviewRow(build, Verdict.ARCHIVABLE, latest,
                            listOf(replacedByText(build, latest, input.zone)))
                    }
                }
                // distinct collapses repeats, such as two pins with the same label.
                ReviewRow(build, Verdict.KEPT, latest, reasons.distinct())
            }
        }.sortedWith(compareBy<ReviewRow> { it.build.kind }
            .thenBy { it.build.dateObs }
            .thenBy { it.build.filePaths.first().toString() }), null)
    }

    /**
     * Groups the masters that have a DATE-OBS into builds: copies found by [DuplicateFinder] join
     * each other, and so do masters sharing kind, DATE-OBS and file stem.
     */
    fun groupMasters(library: List<ResolvedMaster>): List<MasterBuild> {
        val masters = library.filter { it.header.dateObs != null }.sortedBy { it.header.path.toAbsolutePath().normalize().toString() }
        val parent = IntArray(masters.size) { it }
        // No path compression: this walks parent links up to the root.
        fun find(i: Int): Int = generateSequence(i) { parent[it] }.first { parent[it] == it }
        // The smaller root always wins, so a set's root is its lowest index. Because masters are
        // sorted by path, that is its alphabetically first file.
        fun union(a: Int, b: Int) { val (ra, rb) = find(a) to find(b); if (ra != rb) parent[maxOf(ra, rb)] = minOf(ra, rb) }

        // Paths are normalized on both sides so relative and absolute forms of one file meet.
        val indexOfPath = masters.mapIndexed { i, f -> f.header.path.toAbsolutePath().normalize() to i }.toMap()
        // No per-path value is supplied to the duplicate search.
        DuplicateFinder.mapScoredCopies(masters) { null }.forEach { (path, ranked) ->
            indexOfPath[path.toAbsolutePath().normalize()]?.let { i ->
                ranked.forEach { rc -> indexOfPath[rc.other.header.path.toAbsolutePath().normalize()]?.let { j -> union(i, j) } }
            }
        }
        // Each group's first index is joined to the rest, so masters sharing kind, DATE-OBS and
        // stem form one build even without a duplicate hit.
        masters.indices.groupBy { Triple(masters[it].frameType, masters[it].header.dateObs, stemOf(masters[it].header.path)) }
            .values.forEach { group -> group.drop(1).forEach { union(group.first(), it) } }
        // Groups are never empty. The first master, lowest by path, supplies the build's kind and
        // DATE-OBS, which cannot be null after the filter above.
        return masters.indices.groupBy { find(it) }.values.map { build ->
            build.map { masters[it] }.let { MasterBuild(it.first().frameType, it.first().header.dateObs!!, it) }
        }
    }

    /**
     * For each file of the build, the newest later library master of the same kind and key; the
     * newest of those, or null as soon as one file has none.
     */
    private fun latestSuperseding(
        build: MasterBuild,
        library: List<ResolvedMaster>,
        keyOf: (ResolvedMaster) -> Any,
    ): Instant? {
        var shared: Instant? = null
        for (file in build.files) {
            val key = keyOf(file)
            // The comparison is strictly later, so masters of the build's own DATE-OBS never
            // supersede it.
            val later = library.mapNotNull { candidate ->
                candidate.header.dateObs?.takeIf {
                    candidate.frameType == build.kind && it > build.dateObs && keyOf(candidate) == key
                }
            }.maxOrNull() ?: return null
            // Keeps the newest across files. If file A's newest later master is 10 March and B's
            // is 12 March, the result is 12 March.
            if (shared == null || later > shared) shared = later
        }
        return shared
    }

    /** The key masters other than flats are compared on. */
    private fun identityKey(master: ResolvedMaster): List<Any?> = listOf(
        master.frameType,
        master.gain,
        master.offset,
        master.readoutModeName,
        master.exposureSec,
        master.tempC,
        master.binning,
    )

    /** Flat keys in date order, so the earliest rotation of a cluster names it. */
    private fun flatKeys(library: List<ResolvedMaster>, matchFlatsOnRotation: Boolean): Map<ResolvedMaster, FlatKey> {
        // Masters without a DATE-OBS sort last, and path breaks ties, so clusters come out the
        // same on every run.
        val byDate = compareBy<ResolvedMaster> { it.header.dateObs ?: Instant.MAX }.thenBy { it.header.path.toAbsolutePath().normalize().toString() }
        val rotationClusters = mutableListOf<Double>()
        return library.filter { it.frameType == FrameKind.FLAT }.sortedWith(byDate).associateWith {
            FlatKey(
                filter = it.filter,
                gain = it.gain,
                offset = it.offset,
                readoutModeName = it.readoutModeName,
                binning = it.binning,
                rotationCluster = it.rotatorDeg?.let { rotation ->
                    if (!matchFlatsOnRotation) null else (rotationClusters.firstOrNull { cluster ->
                        FrameMath.isNear(cluster, rotation)
                    } ?: rotation.also { _ -> rotationClusters.add(rotation) })
                }
            )
        }
    }

    private class BlockingSummary(val blocking: List<String>, val standInSummary: String)

    /** What keeps a flat build: lights in projects that use it and have no matching copy. */
    private fun blockingSummary(build: MasterBuild, projects: List<ProjectInput>): BlockingSummary {
        val buildPaths = build.filePaths.map { it.toAbsolutePath().normalize() }.toSet()
        val blocking = mutableListOf<String>()
        var standIns = 0
        projects.forEach { project ->
            val associations = project.associations.filter { it.flat?.master?.header?.path?.toAbsolutePath()?.normalize() in buildPaths }
            if (associations.isEmpty()) return@forEach
            val masters = projectCopiesOf(build, project)
            var noCopy = 0
            val standInReasons = mutableListOf<String>()
            associations.forEach { association ->
                if (masters.isEmpty()) { noCopy += association.group.lights.size; return@forEach }
                val standIn = masters.map { CalibrationMatcher.matchFlat(association.group.key, it, null, project.matchRotation) }
                // Any compatible copy clears the association: only unmatched ones are reported.
                if (standIn.none { it is MasterMatch.Fits }) standInReasons += standInMessage(project.name, standIn)
            }
            if (noCopy > 0) blocking += "used by $noCopy light${plural(noCopy)} in ${project.name} with no copy (Organize ${project.name} first)"
            blocking += standInReasons.distinct()
            if (noCopy == 0 && standInReasons.isEmpty()) standIns += 1 // the project's copies stand in for this build
        }
        val standInSummary = when (standIns) {
            // This summary is shown only when nothing blocks, so 0 means no project's associations
            // point at this build.
            0 -> "no scanned light uses it"
            1 -> "1 project holds a working copy"
            else -> "$standIns projects hold a working copy"
        }
        return BlockingSummary(blocking, standInSummary)
    }

    private fun projectCopiesOf(build: MasterBuild, project: ProjectInput): List<ResolvedMaster> {
        val stems = build.files.map { stemOf(it.header.path) }.toSet()
        return project.localMasters.filter {
            // A project copy must match the build on kind, exact DATE-OBS and stem.
            it.location == FileLocation.PROJECT_COPY && it.frameType == build.kind && it.header.dateObs == build.dateObs
                && stemOf(it.header.path) in stems
        }
    }

    /** Names why the project's copies cannot stand in, from the closest attempt. */
    private fun standInMessage(project: String, attempts: List<MasterMatch>): String {
        // Symmetric attempts are preferred, and among them the one with the fewest unknowns. A
        // "master" silent side means the copy lacks the value.
        attempts.filterIsInstance<MasterMatch.Unknown>().minByOrNull { it.gaps.size }?.let { candidate ->
            val unannotated = candidate.gaps.filter { it.silentSide == "master" }.map { it.key }
            return if (unannotated.isNotEmpty())
                "$project's copy is missing its ${unannotated.joinToWords()}; annotate it, or keep this"
            else
                "$project's lights do not state ${candidate.gaps.map { it.key }.joinToWords()}, so its copy cannot be matched; keep this"
        }
        // Precondition: with no Symmetric attempt there is at least one Missing, and it has a
        // mismatch; minBy and first() throw otherwise.
        val nearest = attempts.filterIsInstance<MasterMatch.Wrong>().minBy { it.mismatches.size }
        val first = nearest.mismatches.first()
        return "$project's copy differs on ${first.key} (lights ${first.lightValue}, copy ${first.masterValue}); annotate it, or keep this"
    }

    private fun pinnedReasons(build: MasterBuild, input: ReviewInput): List<String> {
        val buildPaths = (build.files + input.projects.flatMap { projectCopiesOf(build, it) })
            .map { it.header.path.toAbsolutePath().normalize() }.toSet()
        // A pin matches a build file or project copy by path, or a build file by name.
        val buildNames = build.files.map { it.header.path.fileName.toString().lowercase() }.toSet()
        // Name matching ignores case and checks build files only. A path without a file name never
        // matches by name.
        return input.pins.filter { pin ->
            pin.path.toAbsolutePath().normalize() in buildPaths || pin.path.fileName?.toString()?.lowercase() in buildNames
        }.map { pin ->
            "pinned by hand in ${pin.label}"
        }
    }

    /** Projects with unreadable lights or frames that may use the build (one reason per project). */
    private fun unreadableReasons(build: MasterBuild, projects: List<ProjectInput>): List<String> {
        // A project with unreadable input holds the build if it has no associations to rule it
        // out, or if any of its groups is not a plain mismatch against a build file.
        return projects.filter { it.onlineOnlyLights > 0 || it.failed > 0 }.filter { project ->
            project.associations.isEmpty() || project.associations.any { association ->
                build.files.any { master ->
                    CalibrationMatcher.matchFlat(
                        association.group.key,
                        master,
                        null,
                        project.matchRotation
                    ) !is MasterMatch.Wrong
                }
            }
        }.map { project ->
            val count = project.onlineOnlyLights + project.failed
            "$count ${if (project.failed == 0) "light" else "frame"}${plural(count)} in ${project.name} could not be read"
        }
    }

    /** For each frame type, whether it would still pick a file of this build among the masters of its key. */
    private fun masterKeyReasons(build: MasterBuild, library: List<ResolvedMaster>): List<String> {
        val buildPaths = build.filePaths.map { it.toAbsolutePath().normalize() }.toSet()
        val reasons = mutableListOf<String>()
        for (type in FrameType.entries) {
            val pickedHere = build.files.any { file ->
                val siblings = library.filter { it.frameType == file.frameType && identityKey(it) == identityKey(file) }
                CalibrationMatcher.bestCandidate(siblings, type)?.header?.path?.toAbsolutePath()?.normalize() in buildPaths
            }
            if (pickedHere) {
                reasons += "the master ${CalibrationTool.findByMasterFormat(type).label} would use for this key"
            }
        }
        return reasons
    }

    private fun replacedByText(build: MasterBuild, latest: Instant, zone: ZoneId): String =
        "replaced by ${build.localDateOf(latest, zone)}"

    /** Flats take their date from [CalibrationPlanner.sessionDate]; other masters use the local date of the instant. */
    private fun MasterBuild.localDateOf(instant: Instant, zone: ZoneId): LocalDate =
        if (kind == FrameKind.FLAT) CalibrationPlanner.sessionDate(instant, zone)!!
        else instant.atZone(zone).toLocalDate()

    /** "a", "a and b", "a, b and c". */
    private fun List<String>.joinToWords(): String = when (size) {
        0 -> ""
        1 -> single()
        else -> dropLast(1).joinToString(", ") + " and " + last()
    }

    private fun plural(count: Int): String = if (count == 1) "" else "s"

    /** Lower-cased file name without its last extension. */
    private fun stemOf(path: Path): String {
        val name = path.fileName.toString()
        // The stem drops only the last extension, so "Flat_L.fits" becomes "flat_l" and "a.tar.gz"
        // becomes "a.tar". A name with no dot is kept whole.
        return name.substringBeforeLast('.', name).lowercase()
    }

}
