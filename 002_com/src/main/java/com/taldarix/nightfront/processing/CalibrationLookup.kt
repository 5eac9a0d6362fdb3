/*
 * Finds dark and bias calibration frames on disk and answers which of them cover a given camera
 * setup. scan lists the rig's transits sub-folders and the archive's prefixed folders, collects
 * headers through FrameCollector, keeps non-master darks and biases, and counts folders it could
 * not read. groupFrames splits those headers by kind and by folder-based Place into Frame groups,
 * each with a resolved master record. The query methods build LightGroupKey records from a setup
 * and pick the best FITS-matching Frame for each. Nothing is stored between calls; results flow
 * from scan, through grouping, into the queries.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path
import java.time.ZoneId
import kotlin.io.path.isDirectory
import com.taldarix.nightfront.model.CameraControls

object CalibrationLookup {

    /**
     * One calibration group: its kind, the folder Place it came from, the group ImageGrouping
     * produced, and the record the matchers compare against.
     */
    class Frame(val type: FrameKind, val place: Place, val capture: MasterGroup, val status: ResolvedMaster)

    class ScanResult(
        val transits: List<FrameHeader>,
        val archive: List<FrameHeader>,
        val archiveSets: List<Path>,
        val unread: Int = 0,
        val readFromDisk: Int = 0,
        val transitsRoots: List<Path> = emptyList(),
    ) {
        /**
         * Transits come first, then archive; a new list is built on every read.
         */
        val allFrames: List<FrameHeader> get() = transits + archive

        companion object {
            private val EMPTY = ScanResult(emptyList(), emptyList(), emptyList())

            /**
             * Concatenates lists in input order and sums the counts, so an empty input gives empty
             * lists and zero counts.
             */
            fun merge(list: List<ScanResult>) = ScanResult(
                list.flatMap { it.transits },
                list.flatMap { it.archive },
                list.flatMap { it.archiveSets },
                list.sumOf { it.unread },
                list.sumOf { it.readFromDisk },
                list.flatMap { it.transitsRoots },
            )
        }
    }

    data class Coverage(private val exposures: List<Int>, val missingExposures: List<Int>, val biasesMissing: Boolean) {

        val isComplete get() = missingExposures.isEmpty() && !biasesMissing
        /**
         * With no exposures requested this reduces to biasesMissing alone, since 0 == 0.
         */
        val isAllMissing get() = missingExposures.size == exposures.size && biasesMissing
    }

    data class Place(val folder: Path, val archived: Boolean) {
        /**
         * Uses a literal backslash, so an archived folder named setA describes as "Archive\setA".
         */
        fun describe() = (if (archived) "Archive" else "Transits") + "\\" + folder.fileName
        /**
         * Compares normalized absolute forms, so "a/../b" and "b" match; the filesystem is not
         * consulted.
         */
        fun matches(path: Path) = folder.toAbsolutePath().normalize() == path.toAbsolutePath().normalize()
    }

    fun scan(rig: RigFolder, archiveRoot: Path?, roots: List<Path>, ledger: ImportLedger, excludedNames: Set<String>, layout: AliasTable, options: PathFilter = PlatformSelector.forCurrentOs(), cameraControls: CameraControls = CameraControls.DEFAULT): ScanResult {
        val excluded = excludedNames + ScanConstants.rejectedFolderNames()
        val collector = FrameCollector(options, ledger, excluded, layout, options = cameraControls)
        // Folders listed in roots are left out of the transits listing.
        val skipPaths = roots.map { it.toAbsolutePath().normalize() }.toSet()
        val transitsRoot = TransitWindows.transitFolder(rig)
        // Null when the transits folder exists but could not be listed
        val transitSets = if (!transitsRoot.isDirectory()) emptyList() else runCatching {
            // Keeps sub-directories only, drops excluded names case-insensitively and sorts for a
            // stable order.
            Files.list(transitsRoot).use { stream ->
                stream.filter { it.isDirectory() }
                    .filter { x -> !(x.toAbsolutePath().normalize() in skipPaths) }
                    .filter { x -> excluded.none { x.fileName.toString().equals(it, ignoreCase = true) } }
                    .sorted().toList()
            }
        }.getOrNull()
        val transitsResult = collector.collect(transitSets ?: emptyList(), rig.path)
        val archiveSets = archiveRoot?.let(::listArchiveFiles)
        val archResult = collector.collect(archiveSets ?: emptyList(), rig.path)
        val transitRecords = transitsResult.headers.filter(::isCalibrationFrame)
        val archRecords = archResult.headers.filter(::isCalibrationFrame)
        // Each listing that failed adds 1; for example, a failed transits listing plus one failed
        // archive folder gives 2.
        val missingFolders = (if (transitSets == null) 1 else 0) + transitsResult.onlineOnlyCount + transitsResult.failed.size + transitsResult.rootErrors.size + archResult.onlineOnlyCount + archResult.failed.size + archResult.rootErrors.size + (if (archiveRoot != null && archiveSets == null) 1 else 0)
        // transitsRoots always holds the rig's transits folder, even when it does not exist, so
        // placeOf can still assign places under it.
        return ScanResult(transitRecords, archRecords, archiveSets ?: emptyList(), missingFolders, transitsResult.readFromDisk + archResult.readFromDisk, listOf(transitsRoot))
    }

    fun listArchiveFiles(root: Path, types: List<FrameKind> = listOf(FrameKind.DARK, FrameKind.BIAS)): List<Path>? {
        if (!root.isDirectory()) {
            // A root that is absent and has no case-insensitive namesake in its parent counts as
            // empty; any other non-directory, including a missing parent, returns null and is
            // counted as unread.
            return if (root.isUniqueInParent()) emptyList() else null
        }
        val dir = root.resolve("Archive")
        if (!dir.isDirectory()) return emptyList()
        // getValue throws if a requested kind has no prefix entry.
        val prefixes = types.map { LibraryFiles.folderPrefixes.getValue(it) }
        return runCatching {
            Files.list(dir).use { stream ->
                stream.filter { it.matchesAnyPrefix(prefixes) }.sorted().toList()
            }
        }.getOrNull()
    }

    /**
     * Master frames are excluded so only individual darks and biases are grouped.
     */
    private fun isCalibrationFrame(m: FrameHeader) = (m.imageType == FrameKind.DARK || m.imageType == FrameKind.BIAS) && !MasterFrameFilter.isMasterFrame(m)

    // Archive roots are places themselves; under a transits root the first sub-folder is the place
    private fun placeOf(roots: List<Path>, transitsRoots: List<Path>, m: FrameHeader): Place {
        val path = m.path.toAbsolutePath().normalize()
        // The first matching archive set wins, so nested roots resolve to whichever appears
        // earlier in the list.
        roots.firstOrNull(path::startsWith)?.let { return Place(it, true) }
        // Requires at least one folder between root and file: with root /t (1 name),
        // /t/setA/x.fits (3 names) gives place /t/setA, while /t/x.fits falls through to its
        // parent.
        transitsRoots.firstOrNull { path.startsWith(it) && path.nameCount > it.nameCount + 1 }?.let { return Place(it.resolve(path.getName(it.nameCount)), false) }
        return Place(path.parent ?: path, false)
    }

    fun groupFrames(frames: List<FrameHeader>, roots: List<Path>, zone: ZoneId, transitsRoots: List<Path>): List<Frame> {
        val archive = roots.map { it.toAbsolutePath().normalize() }
        val transits = transitsRoots.map { it.toAbsolutePath().normalize() }
        return buildList {
            for (type in listOf(FrameKind.DARK, FrameKind.BIAS)) {
                // Insertion order keeps places in the order their first frame appears.
                val byPlace = LinkedHashMap<Place, MutableList<FrameHeader>>()
                for (c in frames.filter { it.imageType == type }) {
                    val place = placeOf(archive, transits, c)
                    byPlace.getOrPut(place) { mutableListOf() }.add(c)
                }
                for ((place, group) in byPlace) {
                    for (s in ImageGrouping.framesForBand(group, zone, captureWindow = false, types = type)) {
                        add(Frame(type, place, s, ImageGrouping.buildRecord(s)))
                    }
                }
            }
        }
    }

    /**
     * Only the keys of the index are passed on, ordered as indexFrames returns them.
     */
    fun buildFramesFromResult(d: ScanResult, zone: ZoneId) = groupFrames(ImageGrouping.indexFrames(d.allFrames) { false }.keys.toList(), d.archiveSets, zone, d.transitsRoots)

    fun selectFitsCandidate(list: List<ResolvedMaster>) = CalibrationMatcher.bestCandidate(list, FrameType.FITS)

    /**
     * Label and exposure are normalized here so keys built for queries compare like the records
     * built from scanned frames.
     */
    fun createRecord(gain: Int?, offset: Int?, readoutModeName: String?, tempC: Int?, exposureSec: Double?, binning: String?) = LightGroupKey(
        null, gain, offset, FrameMath.normalizeLabel(readoutModeName), tempC,
        FrameMath.roundToThousandth(exposureSec), binning, null
    )

    fun findFrame(list: List<Frame>, type: FrameKind, rec: LightGroupKey): Frame? {
        val matched = list.filter { it.type == type }.filter {
            if (type == FrameKind.DARK) CalibrationMatcher.matchDark(rec, it.status) is CalibrationMatcher.MasterMatch.Fits else CalibrationMatcher.matchBias(rec, it.status) is CalibrationMatcher.MasterMatch.Fits
        }
        val best = selectFitsCandidate(matched.map { it.status }) ?: return null
        // Reference equality ties the chosen status back to its own Frame even if two statuses
        // compare equal.
        return matched.first { it.status === best }
    }

    fun computeCoverage(list: List<Frame>, gain: Int?, offset: Int?, readoutModeName: String?, tempC: Int?, exposures: List<Int>, binning: String?): Coverage {
        // An exposure counts as missing when no dark of that kind matches as Fits; 30 becomes 30.0
        // before rounding.
        val missing = exposures.filter { exposure ->
            findFrame(
                list,
                FrameKind.DARK,
                createRecord(gain, offset, readoutModeName, tempC, exposure.toDouble(), binning)
            ) == null
        }
        return Coverage(
            exposures,
            missing,
            biasesMissing = findFrame(list, FrameKind.BIAS, createRecord(gain, offset, readoutModeName, tempC, null, binning)) == null
        )
    }

    /**
     * Yields one dark key per exposure in the given order, then a single bias key.
     */
    private fun frameKeys(gain: Int?, offset: Int?, readoutModeName: String?, tempC: Int?, exposures: List<Int>, binning: String?): List<Pair<FrameKind, LightGroupKey>> = buildList {
        exposures.forEach { add(FrameKind.DARK to createRecord(gain, offset, readoutModeName, tempC, it.toDouble(), binning)) }
        add(FrameKind.BIAS to createRecord(gain, offset, readoutModeName, tempC, null, binning))
    }

    /**
     * Keys with no matching frame are skipped; several keys served by one place add it once.
     */
    fun findPlaces(list: List<Frame>, gain: Int?, offset: Int?, readoutModeName: String?, tempC: Int?, exposures: List<Int>, binning: String?): Set<Place> =
        frameKeys(gain, offset, readoutModeName, tempC, exposures, binning).mapNotNullTo(linkedSetOf()) { (type, rec) -> findFrame(list, type, rec)?.place }

    // Null when a frame currently taken from [path] has no replacement outside it
    fun findPlacesForPath(list: List<Frame>, path: Path, gain: Int?, offset: Int?, readoutModeName: String?, tempC: Int?, exposures: List<Int>, binning: String?): List<Place>? {
        val keys = frameKeys(gain, offset, readoutModeName, tempC, exposures, binning)
        // These frames come from every place except path and serve as replacement candidates.
        val often = list.filter { !it.place.matches(path) }
        val places = LinkedHashSet<Place>()
        for ((type, rec) in keys) {
            val frame = findFrame(list, type, rec) ?: continue
            if (!frame.place.matches(path)) continue
            // Keys whose best frame lies elsewhere are skipped, so an empty list means nothing
            // depends on path.
            places.add(findFrame(often, type, rec)?.place ?: return null)
        }
        return places.toList()
    }

    /**
     * The prefix test is case-sensitive and only directories qualify.
     */
    private fun Path.matchesAnyPrefix(prefixes: List<String>) = isDirectory() && prefixes.any { fileName.toString().startsWith(it) }

    private fun Path.isUniqueInParent(): Boolean {
        val normalized = toAbsolutePath().normalize()
        val parent = normalized.parent ?: return false
        val name = normalized.fileName?.toString() ?: return false
        // An unreadable or missing parent gives false, which makes listArchiveFiles return null.
        if (!parent.isDirectory()) return false
        return runCatching {
            Files.list(parent).use { stream ->
                stream.noneMatch { it.fileName.toString().equals(name, ignoreCase = true) }
            }
        }.getOrDefault(false)
    }
}
