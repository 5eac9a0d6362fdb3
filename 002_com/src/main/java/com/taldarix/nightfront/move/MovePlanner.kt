package com.taldarix.nightfront.move

import com.taldarix.nightfront.app.AppPreferencesData
import com.taldarix.nightfront.app.PlanVariantStore
import com.taldarix.nightfront.app.PreferencesImporter
import com.taldarix.nightfront.app.PlanFileStore
import com.taldarix.nightfront.app.SiteConfig
import com.taldarix.nightfront.app.SiteLibrary
import com.taldarix.nightfront.processing.AppBundles
import com.taldarix.nightfront.processing.BlinkDraftStore
import com.taldarix.nightfront.processing.ProcessingRunDirs
import com.taldarix.nightfront.processing.RigIdentity
import com.taldarix.nightfront.store.SharedStores
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Plans and performs a restore from a move bundle: which roots to offer,
 * how a chosen folder matches what the bundle recorded, and writing what
 * the user's answers allow.
 */
object MovePlanner {
    /** Preference keys and how a summary names what they hold. */
    private val preferenceLabels = mapOf(
        "openFiles" to "open configs",
        "recentFiles" to "recent configs",
        "processingBySystem" to "processing settings per imaging system",
        "processingMigrated" to "processing settings per imaging system",
        "projectsRootPath" to "the Projects root",
        "skyGalleryDir" to "the Sky gallery",
        "workingRootPath" to "the working folder",
        "pixinsightExePath" to "program paths",
        "sirilExePath" to "program paths",
        "astapExePath" to "program paths",
        "calibrationEngine" to "the calibration engine",
        "offerFlatBlinkBeforeBuild" to "the flat-blink offer",
        "notifications" to "notifications",
        "remotePeers" to "processing peers",
        "remoteServerByHost" to "processing-server settings",
        "astrometryNet" to "the astrometry.net key",
        "skyImagery" to "sky imagery choices",
        "ninaSkyCacheDir" to "the NINA sky cache folder",
        "uiTheme" to "the theme",
        "checkForUpdates" to "the update check",
        "phd2LogsBySystem" to "PHD2 logs folders",
        "plannedSort" to "the Planned sort",
        "aavsoObserverCode" to "the AAVSO observer code",
    )

    /** What the given preferences hold, as short phrases for a summary. */
    fun describePreferences(data: AppPreferencesData): List<String> = buildList {
        if (data.openFiles.isNotEmpty()) add(data.openFiles.size.plural("open config", "open configs"))
        if (data.recentFiles.isNotEmpty()) add(data.recentFiles.size.plural("recent config", "recent configs"))
        if (data.processingBySystem.isNotEmpty()) {
            add("processing settings for " + data.processingBySystem.size.plural("imaging system", "imaging systems"))
        }
        if (!data.projectsRootPath.isNullOrBlank()) add("a Projects root")
        if (!data.skyGalleryDir.isNullOrBlank()) add("a Sky gallery")
        if (!data.workingRootPath.isNullOrBlank()) add("a working folder")
        // A non-blank path for any one of the three programs is enough.
        if (listOf(data.pixinsightExePath, data.sirilExePath, data.astapExePath).any { !it.isNullOrBlank() }) {
            add("program paths")
        }
        data.notifications?.let {
            if (it.enabled || it.primaryChannel != null || it.secondaryChannel != null) add("notifications")
        }
        if (data.remotePeers.isNotEmpty()) add(data.remotePeers.size.plural("processing peer", "processing peers"))
        if (data.remoteServerByHost.isNotEmpty()) add("processing-server settings")
        if (data.astrometryNet != null) add("an astrometry.net key")
        // Comparing to false leaves out both a null value and default choices.
        if (data.skyImagery?.isDefault == false) add("sky imagery choices")
        if (data.uiTheme != null) add("a theme")
        if (!data.calibrationEngine.isNullOrBlank()) add("a calibration engine")
    }

    /** The phrases for the known keys present in a preferences object, without repeats. */
    fun describeKeys(prefs: JsonObject): List<String> =
        prefs.keys.mapNotNull { preferenceLabels[it] }.distinct()

    /** The state of a looked-at target folder: what the bundle says was
     *  in the root, judged against what is there now. */
    data class Check(val status: Status, val line: String) {
        val isOk get() = status == Status.OK

        enum class Status {
            /** Every part of the bundle was found. */
            OK,

            /** Some parts were found, some not: usable, with what is missing named. */
            PARTIAL,

            /** Nothing the bundle calls for is here. */
            NONE,
        }
    }

    /** What to offer for one bundle root before any restore is chosen:
     *  the label, the default for its browse button, and where in the
     *  bundle its folder sits. */
    data class RootPage(
        val root: MoveRoot,
        val title: String,
        /** The bundle's recorded path for the root when it exists on this
         *  computer; otherwise null. */
        val prefill: String?,
        /** The bundle folder holding a copy of the root, when the bundle
         *  carries files under it; otherwise null. */
        val restorePrefix: String?,
    )

    fun planRoots(
        manifest: MoveManifest,
        targetPaths: List<String>,
        prefs: JsonObject,
        currentOs: String,
        /** Whether a recorded root path exists on this computer; decides
         *  the prefill. */
        exists: (Path) -> Boolean = Files::exists,
    ): List<RootPage> {
        /**
         * This list decides both which kinds are offered and the order of the pages. Kinds not in
         * it are never offered.
         */
        val kinds = listOf(
            "projects",
            "config-folder",
            "gallery",
            "working",
            "download",
            "executable",
            "hips",
        )
        return manifest.roots
            .filter { it.kind in kinds }
            // A program's folder is offered only when the bundle comes
            // from the same OS as this computer.
            .filterNot { it.kind == "executable" && manifest.os != currentOs }
            .sortedBy { kinds.indexOf(it.kind) }
            .map { root ->
                val bundlePrefix = when (root.kind) {
                    "config-folder" -> "configs/${root.id.substringAfter(':')}/"
                    "gallery" -> "gallery/"
                    else -> null
                }
                // A copy can be restored only when the bundle actually
                // holds files under its folder.
                val restore = bundlePrefix
                    ?.takeIf { prefix -> targetPaths.any { p -> p.startsWith(prefix) && p.length > prefix.length } }
                // A path recorded on another OS may not parse here, and Path.of then throws.
                // runCatching turns that into "does not exist", so no prefill is offered.
                val prefill = root.path.takeIf { runCatching { exists(Path.of(it)) }.getOrDefault(false) }
                RootPage(root, rootTitle(root, manifest, prefs), prefill, restore)
            }
    }

    /** The page heading in words instead of the technical identifier,
     *  built from what the bundle already names. */
    private fun rootTitle(root: MoveRoot, manifest: MoveManifest, prefs: JsonObject): String =
        when (root.kind) {
            "projects" -> "The Projects root"
            "gallery" -> "The Sky gallery"
            "working" -> "The working folder"
            "hips" -> "The folder of the sky survey ${root.id.substringAfter(':')}"
            "executable" -> "The folder holding ${programName(root)}"
            "config-folder" -> {
                // The config folder is named after the configs the bundle records in it. With
                // none, a generic title is used.
                val names = manifest.configs
                    .filter { it.folderRootId == root.id }
                    .map { baseName(it.path) }
                if (names.isEmpty()) "A config folder" else "The folder of " + names.joinToString(", ")
            }
            "download" -> {
                val rig = root.id.substringAfter(':')
                // A missing entry, an entry that is not an object, or a blank displayName all fall
                // back to the generic wording.
                val name = ((prefs["processingBySystem"] as? JsonObject)?.get(rig) as? JsonObject)
                    ?.get("displayName")?.let { (it as? JsonPrimitive)?.contentOrNull }?.takeIf { it.isNotBlank() }
                "The download folder for ${name ?: "an imaging system"}"
            }
            else -> root.path
        }

    /**
     * Both separators are handled, because a recorded path may come from either OS. For example,
     * "D:\\Configs\\m31.nfc" gives "m31.nfc", and "/home/x/configs/" gives "configs".
     */
    private fun baseName(path: String): String =
        path.trimEnd('/', '\\').substringAfterLast('/').substringAfterLast('\\')

    /** The program executables and their preference keys, by id. */
    private class ProgramEntry(val name: String, val key: String, val preferred: List<String>)

    /**
     * These are keyed by the part of a root id after ':'. An id not listed here shows that raw key
     * as its name, and checkRoot accepts its folder as it is.
     */
    private val programs = mapOf(
        "pixinsight" to ProgramEntry(
            "PixInsight",
            "pixinsightExePath",
            AppBundles.pixInsightNames,
        ),
        "siril" to ProgramEntry(
            "Siril",
            "sirilExePath",
            AppBundles.sirilNames,
        ),
        "astap" to ProgramEntry(
            "ASTAP",
            "astapExePath",
            AppBundles.astapNames,
        ),
    )

    private fun programName(root: MoveRoot): String {
        val key = root.id.substringAfter(':')
        return programs[key]?.name ?: key
    }

    /**
     * Judges one looked-at folder against what the bundle recorded for
     * its root. Names what is missing ("2 of 3 configs found; not here:
     * ...") when only part of it is found.
     */
    fun checkRoot(
        page: RootPage,
        target: Path,
        manifest: MoveManifest,
        prefs: JsonObject,
    ): Check {
        // The working folder must be on a local drive, whatever follows.
        if (page.root.kind == "working" &&
            !ProcessingRunDirs.isLocalPath(target)
        ) {
            // This test comes before the folder-exists test, so a network path gets this message
            // even when nothing is there.
            return Check(
                Check.Status.NONE,
                "A network share cannot be the working folder: PixInsight fails silently there. " +
                    "Choose a local drive, or Skip.",
            )
        }
        if (!target.isDirectory()) return Check(Check.Status.NONE, "There is no folder at $target.")
        val root = page.root
        when (root.kind) {
            "projects" -> {
                val r = BundleVerifier.checkRigs(target, manifest.rigs)
                // With no rigs to look for, the folder counts as OK rather than NONE.
                if (r.total == 0) return Check(Check.Status.OK, "The folder exists; the bundle names no rigs to look for.")
                return when {
                    r.isComplete -> Check(Check.Status.OK, "All ${r.total} " + (if (r.total == 1) "rig was" else "rigs were") + " found.")
                    r.isEmpty -> Check(Check.Status.NONE, "None of the bundle's rigs is in this folder. Choose another, or Skip.")
                    else -> {
                        val missing = manifest.rigs.filterNot { it in r.found }.joinToString(", ") { rigLabel(it) }
                        Check(
                            Check.Status.PARTIAL,
                            "${r.found.size} of ${r.total} rigs found; not here: $missing.",
                        )
                    }
                }
            }
            "gallery" -> {
                val g = manifest.gallery ?: return Check(Check.Status.OK, "The folder exists.")
                val r = BundleVerifier.checkGallery(target, g)
                // A gallery problem is reported as NONE before any counts are looked at.
                r.problem?.let { return Check(Check.Status.NONE, it) }
                return when {
                    r.isPassing -> Check(Check.Status.OK, "The gallery matches: ${r.idsTotal} " + (if (r.idsTotal == 1) "image" else "images") + ".")
                    r.idsFound == 0 -> Check(Check.Status.NONE, "This gallery holds none of the bundle's images.")
                    else -> Check(
                        Check.Status.PARTIAL,
                        "${r.idsFound} of ${r.idsTotal} images found; ${r.samplesMatched} of ${r.samplesChecked} sampled copies match.",
                    )
                }
            }
            "executable" -> {
                // The recorded program path, mapped into the chosen
                // folder, must lead to the program file.
                val program = programs[root.id.substringAfter(':')]
                    ?: return Check(Check.Status.OK, "The folder exists.")
                // Without a recorded program path there is nothing to map, so the folder is
                // accepted as it is.
                val recorded = (prefs[program.key] as? JsonPrimitive)?.contentOrNull
                    ?: return Check(Check.Status.OK, "The folder exists.")
                val answer = PathRemapper(
                    manifest.os,
                    listOf(PathRemapper.Answer(root.path, target.toString())),
                ).mapPath(recorded)
                // Only a Mapped result gives a file to look for. Any other mapping outcome ends in
                // NONE.
                val exe = (answer as? PathRemapper.Mapping.Mapped)?.toPath()
                    ?.let { AppBundles.findProgramInBundle(it, program.preferred) }
                return if (exe != null && exe.isRegularFile()) {
                    Check(Check.Status.OK, "${program.name} was found.")
                } else {
                    Check(Check.Status.NONE, "${program.name} is not in this folder.")
                }
            }
            "config-folder" -> {
                val configs = manifest.configs.filter { it.folderRootId == root.id }
                if (configs.isEmpty()) return Check(Check.Status.OK, "The folder exists.")
                // Each config's recorded path is mapped into this folder;
                // a match is that same file being here.
                val mapper = PathRemapper(
                    manifest.os,
                    listOf(PathRemapper.Answer(root.path, target.toString())),
                )
                val found = configs.filter { cfg ->
                    val answer = mapper.mapPath(cfg.path)
                    val file = (answer as? PathRemapper.Mapping.Mapped)?.toPath()
                    file != null && BundleVerifier.matchesConfig(file, cfg)
                }
                // found is a subset of configs, so an equal size means every config matched. The
                // check above makes sure the list is not empty, so first() has an element.
                if (found.size == configs.size) {
                    val many = found.size != 1
                    return Check(
                        Check.Status.OK,
                        if (many) "All ${found.size} configs were found."
                        else baseName(found.first().path) + " was found.",
                    )
                }
                if (found.isEmpty()) {
                    return Check(Check.Status.NONE, "None of the bundle's configs is in this folder.")
                }
                val missing = configs.filterNot { it in found }.joinToString(", ") { configLabel(it) }
                return Check(
                    Check.Status.PARTIAL,
                    "${found.size} of ${configs.size} configs found; not here: $missing.",
                )
            }
            else -> return Check(Check.Status.OK, "The folder exists.")
        }
    }

    private fun rigLabel(rig: BundledRig): String = rig.folderName

    private fun configLabel(config: BundledConfig): String = baseName(config.path)

    /** The object the user hands to [restore]: one answer per root id. */
    sealed interface RootChoice {
        /** An existing folder of this computer. */
        data class Use(val folder: Path) : RootChoice

        /** Restore the bundle's own copy into this (new or empty) folder. */
        data class Restore(val folder: Path) : RootChoice

        /** Leave this root alone. */
        data object Skip : RootChoice
    }

    /** Whether this target can take a restored copy: null when it is
     *  missing or an empty folder, otherwise the problem. */
    fun folderProblem(target: Path): String? = when {
        !target.exists() -> null // a new folder is usable
        !target.isDirectory() -> "$target is a file. Restore into a new or empty folder."
        // The stream from Files.list is closed by use. A folder that cannot be listed counts as
        // not empty, so it is refused rather than written into.
        runCatching { Files.list(target).use { it.findAny().isPresent } }.getOrDefault(true) ->
            "$target is not empty. Restore into a new or empty folder."
        else -> null
    }

    data class SiteConflict(val id: String, val name: String)

    /** Sites the bundle carries whose ID this computer already holds:
     *  the screen asks per site, never silently. */
    fun siteConflicts(
        bundle: MoveBundle,
        current: List<SiteConfig> = SiteLibrary.currentSites(),
    ): List<SiteConflict> {
        /**
         * Sites that are missing or cannot be parsed give an empty list, so no conflict is raised
         * for them.
         */
        val carried = bundle.readSites()
            ?.let { SiteLibrary.parseSites(it) }
            .orEmpty()
        // The same conflict question that applying the sites asks.
        val conflicting = SiteLibrary
            .conflictingIds(carried, current, bundle.manifest.secretsIncluded)
            .toSet()
        return carried.filter { it.siteId in conflicting }
            .map { SiteConflict(it.siteId, it.siteName) }
    }

    data class DraftConflict(val rigId: String, val rigName: String)

    /** Carried blink drafts whose rig already has one on this computer:
     *  the screen asks per rig, same as for the site conflicts. */
    fun draftConflicts(bundle: MoveBundle, targetRoot: Path): List<DraftConflict> =
        bundle.listDrafts().mapNotNull { name ->
            val rigId = name.removeSuffix(".json").takeIf {
                name.endsWith(".json") && RigIdentity.isRigId(it)
            } ?: return@mapNotNull null
            val existing = targetRoot.resolve("blink-drafts").resolve(name)
            /**
             * Only a draft already present at the target makes a conflict.
             */
            if (!BlinkDraftStore.hasDraft(existing)) return@mapNotNull null
            DraftConflict(rigId, bundle.manifest.rigs.find { it.rigId == rigId }?.folderName ?: rigId)
        }

    /** Does this machine hold settings under the bundle's captured host
     *  name: the screen offers becoming this host's server. */
    fun hostHasSettings(manifest: MoveManifest, prefs: JsonObject): Boolean {
        val host = manifest.host ?: return false
        // The == true makes a missing or non-object remoteServerByHost count as false.
        return (prefs["remoteServerByHost"] as? JsonObject)?.containsKey(host) == true
    }

    /** What a restore actually did, so a half-restored state can never
     *  pass for a restored one. */
    sealed interface Outcome {
        data class Done(val summary: Summary) : Outcome

        /**
         * Refused is returned only before the first write. Stopped means some writes were done,
         * and done lists them.
         */
        data class Refused(val reason: String) : Outcome
        data class Stopped(val reason: String, val done: List<String>) : Outcome
    }

    /**
     * Writes everything the answers allow: the bundled copies first, then
     * sites and blink drafts, then the preferences. A failing copy stops
     * the restore there and names what was already in place; nothing is
     * rolled back.
     *
     * @param answers one [RootChoice] per manifest root id, and the
     *   per-conflict answers.
     * @param currentHost this computer's settings name.
     */
    fun restore(
        bundle: MoveBundle,
        roots: List<RootPage>,
        answers: Answers,
        targetRoot: Path,
        currentOs: String,
        currentHost: String,
        /** Whether a path as rendered for this machine's OS exists here. */
        exists: (Path) -> Boolean = Files::exists,
    ): Outcome {
        val manifest = bundle.manifest
        val pages = roots.associateBy { it.root.id }

        // Re-check the answers before the first write.
        for ((id, choice) in answers.roots) {
            if (choice is RootChoice.Restore) {
                val page = pages[id]
                    ?: return Outcome.Refused("The bundle has no root $id.")
                if (page.restorePrefix == null) {
                    // Locale.ROOT keeps the lowercasing the same whatever the default locale is.
                    return Outcome.Refused("The bundle holds no copy for ${page.title.lowercase(Locale.ROOT)}.")
                }
                folderProblem(choice.folder)?.let { return Outcome.Refused(it) }
            }
        }
        // No target may sit inside another, or one copy would be
        // written over the other.
        val targets = answers.roots.values
            .filterIsInstance<RootChoice.Restore>()
            .map { it.folder.toAbsolutePath().normalize() }
        // Paths are normalized and absolute first, and Path.startsWith compares whole name
        // elements. So /data/a and /data/a/b are refused, while /data/a and /data/ab are not. Two
        // equal targets are refused too, since a path starts with itself.
        for (i in targets.indices) for (j in targets.indices) {
            if (i != j && targets[i].startsWith(targets[j])) {
                return Outcome.Refused(
                    "Two copies cannot be restored into one folder (${targets[j]}). " +
                        "Choose a separate new folder for each.",
                )
            }
        }

        // carried is what Stopped reports if a later copy fails, so it must be filled as each step
        // succeeds.
        val carried = mutableListOf<String>()
        val dropped = mutableListOf<String>()

        // 1. The bundle's own copies, into the chosen folders.
        for ((id, choice) in answers.roots) {
            if (choice !is RootChoice.Restore) continue
            val page = pages.getValue(id)
            // The !! and getValue hold because the check loop above already refused every Restore
            // answer whose id has no page or whose page has no restorePrefix. A copy that is
            // Rejected or Failed ends the restore with Stopped, and copies written before it stay
            // in place.
            when (val r = bundle.restoreTree(page.restorePrefix!!, choice.folder)) {
                is MoveBundle.RestoreResult.Written -> {
                    carried += "${page.title}: the bundled copy was restored into ${choice.folder} (${r.files} files). It is a copy; it will not follow changes made on the other computer."
                    // A restored config folder also takes the bundle's
                    // plans for its config files.
                    if (page.root.kind == "config-folder") {
                        restoreFolderPlans(manifest, page, choice.folder, carried, dropped)
                    }
                }
                is MoveBundle.RestoreResult.Refused -> return Outcome.Stopped(r.reason, carried)
                is MoveBundle.RestoreResult.Failed -> return Outcome.Stopped(r.reason, carried)
            }
        }

        // 2. Sites, by the user's per-conflict answers. A sites.json the
        //    reader could not make sense of is reported, not treated as
        //    "the bundle carried no sites".
        bundle.readSites()?.let { bytes ->
            val sites = SiteLibrary.parseSites(bytes)
            // A bundle with no sites.json skips this whole step. Only an unreadable one is
            // reported.
            if (sites == null) {
                dropped += "The bundle's sites.json could not be read, so no site was carried."
            } else {
                when (val result = SiteLibrary.applySites(sites, answers.replaceSites)) {
                    is SiteLibrary.SitesResult.SitesApplied -> {
                        // Nothing is said about a bundle without sites.
                        if (sites.isNotEmpty()) {
                            val added = result.added
                            val replaced = result.replaced
                            // Sites that were neither added, replaced nor kept are counted as
                            // already here. For example, 10 sites with 4 added, 2 replaced and 1
                            // kept gives 3 already here.
                            val kept = sites.size - added - replaced - result.kept
                            carried += "Sites: $added added, $replaced replaced, $kept already here, ${result.kept} kept as they were."
                        }
                    }
                    is SiteLibrary.SitesResult.SitesRejected ->
                        dropped += "${result.reason}."
                }
            }
        }

        // 3. Blink drafts, with their per-rig question already settled,
        //    counted into one summary line.
        val draftsDir = targetRoot.resolve("blink-drafts")
        var draftsWritten = 0
        var draftsKept = 0
        for (name in bundle.listDrafts()) {
            // This is the same name filter as in draftConflicts, so every rig the screen asked
            // about is the one whose answer is looked up in replaceDrafts.
            val rigId = name.removeSuffix(".json").takeIf {
                name.endsWith(".json") && RigIdentity.isRigId(it)
            } ?: continue
            val existing = draftsDir.resolve(name)
            // A draft whose rig has none here is always written. An existing one is replaced only
            // when the user asked to.
            if (BlinkDraftStore.hasDraft(existing) &&
                rigId !in answers.replaceDrafts
            ) {
                draftsKept++
                continue
            }
            // A listed draft with no readable entry is skipped and counted neither way.
            val bytes = bundle.readEntry("home/blink-drafts/$name") ?: continue
            // A non-null result is the error text. continue keeps the failed draft out of the
            // written count.
            BlinkDraftStore.saveDraftBytes(existing, bytes)?.let {
                dropped += "The blink drafts for ${rigName(manifest, rigId)} could not be written ($it)."
                continue
            }
            draftsWritten++
        }
        if (draftsWritten > 0 || draftsKept > 0) {
            carried += "Blink drafts: ${draftsWritten.plural("rig", "rigs")} written" +
                (if (draftsKept > 0) ", ${draftsKept.plural("rig", "rigs")} kept as they were" else "") + "."
        }

        // 4. Preferences: paths remapped per their exporting root, the
        //    host mapped (or dropped), unknown keys listed.
        val prefs = bundle.readPreferences() ?: JsonObject(emptyMap())
        // Every manifest root gets an answer. Skip, or no answer at all, gives a null folder.
        val rootAnswers = manifest.roots.map { r ->
            PathRemapper.Answer(
                r.path,
                when (val c = answers.roots[r.id]) {
                    is RootChoice.Use -> c.folder.toString()
                    is RootChoice.Restore -> c.folder.toString()
                    else -> null
                },
            )
        }
        val remapper = PathRemapper(manifest.os, rootAnswers)
        val imported = PreferenceImporter.importPreferences(prefs, remapper, manifest.os, currentOs, exists)
        val bundled = imported.json.toMutableMap()
        // Re-key the captured host's settings under this computer's
        // name, or drop them; the source name never survives a move.
        val hostBlock = (prefs["remoteServerByHost"] as? JsonObject)?.get(manifest.host ?: "")
        // The captured host's block is always removed. It is put back only under currentHost, and
        // only when the user chose to become the server and the block exists.
        bundled.remove("remoteServerByHost")
        if (answers.becomeServer && hostBlock != null) {
            bundled["remoteServerByHost"] = JsonObject(mapOf(currentHost to hostBlock))
        }
        dropped += imported.dropped
        dropped += PreferenceImporter.listUnknownKeys(prefs).map { "The preferences item \"$it\" is not known to this NightFront, so it was dropped." }
        dropped += manifest.notCarried.map { "From the export: $it" }
        val secrets = mutableListOf<String>()
        // The stripped secrets are listed only when the bundle left secrets out. Whatever the
        // importer wants asked is added either way.
        if (!manifest.secretsIncluded) {
            // Secrets left out of the bundle must be entered again.
            secrets += manifest.strippedSecrets.map { "Re-enter ${it.where}." }
        }
        secrets += imported.toAsk

        // This must be read before savePreferences, because the save itself leaves an import
        // pending. Read afterwards, it would always be true.
        val prefsWaiting = PreferencesImporter.hasPendingImport(targetRoot)
        val prefsError = PreferencesImporter.savePreferences(JsonObject(bundled), targetRoot)
        // The keys are taken from what was saved, after the host block was removed or re-keyed.
        val prefsKeys = describeKeys(JsonObject(bundled))
        // Name the carried preferences only when they were saved.
        if (prefsError == null && prefsKeys.isNotEmpty()) {
            carried += "Preferences (applied when NightFront next starts): ${prefsKeys.joinToString(", ")}."
        }
        val notes = buildList {
            // A pending import about to be overwritten is named.
            if (prefsWaiting && prefsError == null) add("An earlier import that was still waiting for a restart was replaced by this one.")
            add("The first calibration of each project runs in full once: calibration-resume records do not move between computers.")
        }

        // Done is returned even when the preferences failed to save; prefsProblem carries the
        // reason.
        return Outcome.Done(
            Summary(
                carried = carried,
                dropped = dropped,
                reenter = secrets.toList(),
                notes = notes,
                prefsWaiting = prefsError == null,
                prefsProblem = prefsError,
            ),
        )
    }

    data class Summary(
        val carried: List<String>,
        val dropped: List<String>,
        /** Secrets the user has to enter again. */
        val reenter: List<String>,
        val notes: List<String>,
        /** True when the preferences were saved and wait for the next start. */
        val prefsWaiting: Boolean,
        val prefsProblem: String?,
    )

    /** Everything the user answered, in one object the screen gathers. */
    data class Answers(
        val roots: Map<String, RootChoice>,
        val replaceSites: Set<String>,
        val replaceDrafts: Set<String>,
        val becomeServer: Boolean,
    )

    /** After a config folder was restored, makes the bundle's plans the
     *  ones of each carried config file there that has a documents store,
     *  and reports each result into [carried] or [dropped]. */
    private fun restoreFolderPlans(
        manifest: MoveManifest,
        page: RootPage,
        targetRoot: Path,
        carried: MutableList<String>,
        dropped: MutableList<String>,
    ) {
        /**
         * Without a prefix nothing was restored from the bundle, so there are no plans to take.
         */
        val prefix = page.restorePrefix ?: return
        manifest.configs.filter { it.folderRootId == page.root.id }.forEach { config ->
            val entry = config.entry ?: return@forEach
            // Entries outside this root's prefix were not part of this copy.
            if (!entry.startsWith(prefix)) return@forEach
            // The entry's path below the prefix is resolved inside the chosen folder. For example,
            // prefix "configs/abc/" and entry "configs/abc/sub/m31.nfc" give
            // targetRoot/sub/m31.nfc.
            val master = targetRoot.resolve(entry.removePrefix(prefix))
            if (!master.isRegularFile()) return@forEach
            // Only a file whose documents store is a folder is handled;
            // a file that cannot be opened is left alone.
            val isFolder = runCatching {
                SharedStores.openLocalStore(master, "documents")
                    ?.storeDir?.isDirectory() == true
            }.getOrNull() ?: return@forEach
            if (!isFolder) return@forEach
            // Both steps run; the first failure is the one reported.
            val results = listOf(
                runCatching { PlanVariantStore.countVariants(master.toFile()) },
                runCatching { PlanFileStore.removePlans(master.toFile()) },
            )
            // A failure goes only into dropped, and the config gets no carried line.
            results.firstNotNullOfOrNull { it.exceptionOrNull() }?.let {
                dropped += "The plans of ${master.fileName} could not be made the bundle's here (${it.message}), so it may show what it held for that folder before."
                return@forEach
            }
            carried += "The plans of ${master.fileName}: the bundle's replace what this computer held for that folder."
        }
    }

    private fun rigName(manifest: MoveManifest, rigId: String): String =
        manifest.rigs.find { it.rigId == rigId }?.folderName ?: rigId

    /**
     * For example, 1 gives "1 rig", and 0 or 3 give "0 rigs" and "3 rigs".
     */
    private fun Int.plural(one: String, many: String): String = "$this " + if (this == 1) one else many
}
