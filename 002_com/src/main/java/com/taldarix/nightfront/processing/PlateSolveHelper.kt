package com.taldarix.nightfront.processing

import com.taldarix.nightfront.astro.angularSeparation
import com.taldarix.nightfront.catalog.VizierMirrors
import com.taldarix.nightfront.update.Version
import java.math.BigDecimal
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration

/**
 * Plate-solve facts and decisions for ImageSolver runs: locating the script, the seed, the
 * VizieR server order, solution staleness, the per-target grid grouping, failure reporting and
 * console filtering.
 */
internal object PlateSolveHelper {

    /** ImageSolver's path inside a PixInsight install. */
    private val solverScriptPath: List<String> = listOf("src", "scripts", "ImageSolver", "ImageSolver.js")

    /** The FITS keywords that carry a plate solution. */
    val wcsKeywords: List<String> = listOf("CTYPE1", "CRVAL1", "CD1_1", "CDELT1", "PLTSOLVD")

    /** ImageSolver.js in the PixInsight install of [pixInsight], or null when it is not found. */
    fun findSolverScript(pixInsight: Path?): Path? = findSolverScript(pixInsight, solverScriptPath)

    /**
     * [relativePath] resolved against the resolved PixInsight program's directory and up to three
     * of its parents, whichever names a regular file first; null when none does.
     */
    fun findSolverScript(pixInsight: Path?, relativePath: List<String>): Path? {
        // Start from the directory holding the resolved PixInsight program; with no program
        // resolved there is nowhere to look, so the result is null.
        var dir = PixInsightLocator.resolveOrNull(pixInsight)?.parent
        // Four tries cover the program's own directory and up to three of its parents, so a
        // program inside a subdirectory such as bin still reaches the install root.
        repeat(4) {
            // Climbing past the filesystem root leaves dir null, which ends the search.
            val base = dir ?: return null
            val candidate = relativePath.fold(base) { acc, part -> acc.resolve(part) }
            if (Files.isRegularFile(candidate)) return candidate
            dir = base.parent
        }
        return null
    }

    /** Why plate solving cannot run on [pixInsight], or null when it can. */
    fun solverUnavailableReason(pixInsight: PixInsightCapabilities, solverScript: Path?): String? = when {
        // The missing version is checked first, so the messages below never print a null version.
        pixInsight.version == null ->
            "PixInsight's version can't be read, and plate solving runs only on PixInsight 1.9.6 or later"
        !pixInsight.isVersionAtLeastSupported ->
            "PixInsight ${pixInsight.version} cannot run ImageSolver from a script; plate solving needs 1.9.6 or later"
        solverScript == null ->
            "ImageSolver was not found in this PixInsight install (src/scripts/ImageSolver/ImageSolver.js)"
        else -> null
    }

    /**
     * The seed pixel scale (arcsec/px) from [hint]: divided by [drizzleFactor] when
     * [drizzleSeedAsHr], else as is; null when there is no scale or the factor is not a
     * positive finite number.
     */
    fun derivePixelScale(hint: PlateSolveHint?, drizzleSeedAsHr: Boolean, drizzleFactor: Double): Double? {
        hint ?: return null
        val scale = hint.arcsecPerPixel ?: return null
        if (!drizzleSeedAsHr) return scale
        // Seeding as the drizzled image divides the scale, e.g. 1.2 arcsec/px at factor 2 gives
        // 0.6. A zero, negative, NaN or infinite factor gives null rather than an infinite or NaN
        // scale.
        return if (!drizzleFactor.isFinite() || drizzleFactor <= 0) null else scale / drizzleFactor
    }

    /**
     * The rig's scale [fallback] when the headers gave none and the fallback is [enabled]; null
     * otherwise or when it is not a positive finite number.
     */
    fun fallbackPixelScale(headerScale: Double?, enabled: Boolean, fallback: Double): Double? {
        // A scale from the headers always wins, so the rig's fallback applies only when the
        // headers have none.
        if (headerScale != null || !enabled) return null
        return fallback.takeIf { it.isFinite() && it > 0 }
    }

    /** One line telling what seeds the ImageSolver run for [target]. */
    fun describeSeedSource(target: PlateSolveTarget): String {
        // stripTrailingZeros and toPlainString print a factor of 2.0 as "2" and 1.5 as "1.5",
        // never in exponent form.
        val scale = target.headerScaleDivisor?.let {
            "scale from the master's headers divided by the drizzle factor " +
                "${BigDecimal.valueOf(it).stripTrailingZeros().toPlainString()} (when the headers give a focal length)"
        } ?: "scale from the master's headers"
        return when {
            // The order of cases matters: a stored center together with the rig's scale is checked
            // before either one alone. The rig's scale also takes precedence over describing a
            // drizzle division.
            target.raDeg != null && target.arcsecPerPixel != null ->
                "seeded with the target's stored center and the rig's pixel scale"
            target.arcsecPerPixel != null -> "seeded with the rig's pixel scale; center from the master's headers"
            target.raDeg != null -> "seeded with the target's stored center; $scale"
            target.headerScaleDivisor != null -> "seeded from the master's own headers; $scale"
            else -> "seeded from the master's own headers"
        }
    }

    /** The `AstrometricSolution:CreationTime` property of [header], trimmed; null when absent or blank. */
    fun readCreationTime(header: RawHeader): String? {
        val raw = header.properties["AstrometricSolution:CreationTime"] ?: return null
        return raw.trim().takeIf { it.isNotEmpty() }
    }

    /**
     * True when [header] holds a solution written by ImageSolver whose creation stamp differs
     * from [currentVersion]. Solutions from other modules, and unsolved images (no stamp), are
     * not flagged.
     */
    fun isStaleSolution(header: RawHeader, currentVersion: String?): Boolean {
        val creator = header.properties["AstrometricSolution:CreatorModule"]?.trim().orEmpty()
        // An image with no stamp is never stale, whatever its creator. With a null currentVersion,
        // every stamp differs, so any ImageSolver solution counts as stale.
        val stamp = readCreationTime(header) ?: return false
        return creator.startsWith("ImageSolver") && stamp != currentVersion
    }

    /**
     * The creation stamp of the solved image at [path], or null when the file is missing, not a
     * readable FITS/XISF, or carries no solution.
     */
    fun creationTimeOf(path: Path): String? = readSolutionHeaders(path)?.let(::readCreationTime)

    /** Whether [path] carries a solution stamped otherwise than [before], read before the solve. */
    fun solvedSince(path: Path, before: String?): Boolean = creationTimeOf(path)?.let { it != before } ?: false

    /** [isStaleSolution] answered from [path]'s headers; false for unreadable or unsolved files. */
    fun isStaleFile(path: Path, currentVersion: String?): Boolean =
        readSolutionHeaders(path)?.let { isStaleSolution(it, currentVersion) } ?: false

    private fun readSolutionHeaders(path: Path): RawHeader? {
        if (!Files.isRegularFile(path)) return null
        // The extension check ignores case. Any file that is not .xisf is read as FITS.
        val result = if (path.fileName.toString().lowercase().endsWith(".xisf")) {
            XisfReader.readFile(path)
        } else {
            // Open and read failures on the FITS path become null instead of propagating.
            runCatching { Files.newInputStream(path).use { FitsHeaderReader.read(it) } }.getOrNull()
        }
        // Every result other than Ok, including read errors, yields null.
        return (result as? HeaderResult.Ok)?.header
    }

    /** Narrowband filter codes, matched against the lowercase alphanumerics of a filter name. */
    private val narrowbandFilterPattern =
        Regex("^(ha|halpha|hydrogenalpha|hb|hbeta|oiii|o3|sii|s2|nii|n2)(\\d+nm)?$")

    /** A grid registration candidate: its index alongside the facts the group order derives from. */
    data class GridCandidate(
        val index: Int,
        val filter: String,
        val drizzled: Boolean,
        val starCount: Double?,
        val integrationSec: Double?,
    )

    /**
     * Order within a group: higher star counts first (unknown last), broadband before
     * narrowband, longer integration first (unknown last), then the index.
     */
    private val gridOrder: Comparator<GridCandidate> =
        compareBy<GridCandidate, Double?>(nullsLast<Double>(reverseOrder())) { it.starCount }
            .thenBy { isNarrowbandFilter(it.filter) }
            .thenBy(nullsLast<Double>(reverseOrder())) { it.integrationSec }
            .thenBy { it.index }

    /**
     * True when the lowercase letters and digits of [filter] name a narrowband filter, optionally
     * with an nm width, so "Ha 3nm" or "H-Alpha 5nm" still match.
     */
    fun isNarrowbandFilter(filter: String): Boolean =
        narrowbandFilterPattern.matches(filter.lowercase().filter { it.isLetterOrDigit() })

    /**
     * The index groups to pass to one ImageSolver call per target: drizzled candidates are
     * grouped apart from plain ones, groups in the order of their first candidate, and each
     * group sorted by [gridOrder].
     */
    fun groupIndicesByDrizzle(candidates: List<GridCandidate>): List<List<Int>> {
        // groupBy keeps groups in the order their first member appears. There are at most two
        // groups, and an empty input gives no groups.
        return candidates.groupBy { it.drizzled }.values.map { group ->
            group.sortedWith(gridOrder).map { it.index }
        }
    }

    /** The median of the known values, or null when there are none. */
    fun median(times: List<Int?>): Double? {
        val sorted = times.filterNotNull().sorted()
        if (sorted.isEmpty()) return null
        // For example, [3, 1, 2] gives 2.0 and [1, 2, 3, 4] gives (2 + 3) / 2 = 2.5.
        val mid = sorted.size / 2
        return if (sorted.size % 2 == 1) sorted[mid].toDouble() else (sorted[mid - 1] + sorted[mid]) / 2.0
    }

    /** The markers of the solver's console lines that a solve keeps in its log. */
    val ignoreLinePrefixes: List<String> = listOf("Catalog", "*** Error", "** Warning", "Image solved", "ImageSolver")

    /** The built-in VizieR server list. */
    val catalogServers: List<String> = VizierMirrors.mirrors

    /** Known VizieR server sites, keyed by hostname. */
    private val vizierSites: Map<String, SiteLatLon> = mapOf(
        "vizier.cds.unistra.fr" to SiteLatLon(48.58, 7.75),
        "vizier.cfa.harvard.edu" to SiteLatLon(42.38, -71.13),
        "vizier.iucaa.in" to SiteLatLon(18.56, 73.81),
        "vizier.inasan.ru" to SiteLatLon(55.75, 37.62),
        "vizier.idia.ac.za" to SiteLatLon(-33.93, 18.42),
    )

    /**
     * Order [servers]: [lastSolved] first when it is listed, then the rest by distance from
     * [rig] (ties keep the list order, unknown sites last); without a rig the list order stays.
     */
    fun orderServersByDistance(
        servers: List<String>,
        rig: SiteLatLon?,
        lastSolved: String?,
    ): List<String> {
        // A lastSolved server that is not in the list is ignored rather than added.
        val fixed = lastSolved?.takeIf { it in servers }
        // This removes every copy of the fixed server, so it appears only once, at the front.
        val rest = servers.filter { it != fixed }
        val sorted = if (rig == null) {
            rest
        } else {
            // The index is the tie-breaker, so equal distances keep the list order. Unknown sites
            // sort at Double.MAX_VALUE, which puts them last.
            rest.withIndex()
                .sortedWith(compareBy({ distanceToServer(it.value, rig) ?: Double.MAX_VALUE }, { it.index }))
                .map { it.value }
        }
        return listOfNotNull(fixed) + sorted
    }

    /** The angular distance from [rig] to [server]'s site, or null when the site is unknown. */
    fun distanceToServer(server: String, rig: SiteLatLon): Double? {
        // hostOf lowercases the host, which matches the lowercase keys of vizierSites.
        val site = vizierSites[hostOf(server)] ?: return null
        // angularSeparation takes longitude before latitude for each point.
        return angularSeparation(
            rig.longitudeDeg, rig.latitudeDeg,
            site.longitudeDeg, site.latitudeDeg,
        )
    }

    /**
     * The mirror list read from the AstronomicalCatalogs.js of [solverScript]'s install, else
     * [catalogServers], ordered for [rig].
     */
    fun serversForSite(solverScript: Path?, rig: SiteLatLon?, lastSolved: String?): List<String> {
        // A missing script, a read or parse failure, or a block with no mirrors all fall back to
        // the built-in list.
        val mirrors = solverScript?.let(::catalogScriptPath)
            ?.let { runCatching { parseMirrorUrls(Files.readString(it)) }.getOrNull() }
            ?.takeIf { it.isNotEmpty() }
            ?: catalogServers
        return orderServersByDistance(mirrors, rig, lastSolved)
    }

    private fun hostOf(url: String): String =
        Regex("""^[a-z]+://([^/:]+)""", RegexOption.IGNORE_CASE).find(url.trim())
            ?.groupValues?.get(1)?.lowercase().orEmpty()

    /**
     * The AstronomicalCatalogs.js of the install [solverScript] belongs to: four directories up
     * from the script, then include/pjsr/astrometry.
     */
    fun catalogScriptPath(solverScript: Path): Path? =
        solverScript.parent?.parent?.parent?.parent
            ?.resolve("include")?.resolve("pjsr")?.resolve("astrometry")
            ?.resolve("AstronomicalCatalogs.js")

    /**
     * The distinct `address` URLs in the `static mirrors` block of AstronomicalCatalogs.js text;
     * empty when there is no such block.
     */
    fun parseMirrorUrls(scriptText: String): List<String> {
        val start = scriptText.indexOf("static mirrors")
        if (start < 0) return emptyList()
        // The block ends at the first "];" after its start. Addresses past that point are not
        // read.
        val end = scriptText.indexOf("];", start).takeIf { it >= 0 } ?: return emptyList()
        // Only http and https addresses are taken. distinct keeps the first occurrence's position.
        return Regex("""address\s*:\s*"(https?://[^"]+)"""")
            .findAll(scriptText.substring(start, end))
            .map { it.groupValues[1] }
            .distinct()
            .toList()
    }

    /** ImageSolver's "Catalog error (<name>):" lines. */
    private val catalogErrorPattern = Regex("""Catalog error \(([^)]*)\):""")

    /** Catalog lines that report how many objects were retrieved. */
    private val catalogObjectCountPattern =
        Regex("""Catalog [^\r\n]*?(?:</b>)?: (?:Data retrieved from cache \()?(\d+) objects(?! inside)""")

    /**
     * True when [console] has a catalog error line naming a server: the name is not blank and
     * does not end in `_XPSD`.
     */
    fun hasRealCatalogError(console: String?): Boolean {
        console ?: return false
        // Only the first catalog error line is examined. Later ones do not change the answer.
        val name = catalogErrorPattern.find(console)?.groupValues?.get(1)?.trim() ?: return false
        // Names ending in _XPSD are not counted as server failures.
        return name.isNotEmpty() && !name.endsWith("_XPSD")
    }

    /**
     * How long ImageSolver gets for one run: 5 minutes, plus 10 minutes per group member and 2
     * per [noSeedEnds]; negative counts count as zero.
     */
    fun solveTimeout(groupSize: Int, noSeedEnds: Int): Duration =
        Duration.ofMinutes(5L + 10L * groupSize.coerceAtLeast(0) + 2L * noSeedEnds.coerceAtLeast(0))

    /** The ordered fallback attempts a master solve made, or one built from its final-outcome fields. */
    fun attemptsOf(master: SolvedMaster): List<SolveAttempt> =
        if (master.attempts.isNotEmpty()) master.attempts else listOf(
            SolveAttempt(master.server, master.ok, master.error, master.startedAt, master.finishedAt,
                master.catalog, master.vizier, master.console),
        )

    /**
     * Each server's failure detail across [solves]' attempts. Only real catalog errors count
     * (see [hasRealCatalogError]); the first detail seen per server is kept.
     */
    fun collectServerFailures(solves: List<SolvedMaster?>): Map<String, String> {
        val failures = mutableMapOf<String, String>()
        for (solve in solves.filterNotNull()) {
            for (attempt in attemptsOf(solve)) {
                // Attempts with no server or no error detail cannot be attributed, so they are
                // skipped.
                val server = attempt.server ?: continue
                val detail = attempt.error ?: continue
                // The first detail seen for a server is kept. Later failures of the same server do
                // not overwrite it.
                if (hasRealCatalogError(detail) && server !in failures) failures[server] = detail
            }
        }
        return failures
    }

    /**
     * A one-line account of why [master] was not solved: for a catalog failure each server with
     * its detail, its earlier failure from [knownFailures], or that it was not tried; otherwise
     * the error and the attempts before the last.
     */
    fun failureSummary(
        master: SolvedMaster,
        serversTried: List<String>,
        knownFailures: Map<String, String>,
    ): String {
        val attempts = attemptsOf(master)
        // A blank error is treated like a missing one and replaced by the generic message.
        val error = master.error?.takeIf { it.isNotBlank() } ?: "ImageSolver did not solve it"
        // Only the master's final error decides whether this is reported as a catalog failure.
        // Errors on earlier attempts do not.
        if (hasRealCatalogError(master.error)) {
            // A catalog failure: name each server — the listed ones first, then any other that
            // was attempted.
            val details = attempts.mapNotNull { attempt -> attempt.server?.let { it to (attempt.error ?: "") } }.toMap()
            // toMap keeps the last attempt's error for a server that was tried more than once.
            val lines = (serversTried + (details.keys - serversTried.toSet())).map { server ->
                details[server]?.let { "$server: $it" }
                    ?: knownFailures[server]?.let { "$server: not tried again, it failed earlier in this run: $it" }
                    ?: "$server: not tried"
            }
            return "no VizieR server answered (${lines.joinToString("; ")})"
        }
        // The last attempt is the one the final error belongs to. Only the attempts before it are
        // listed as "after".
        val others = attempts.dropLast(1)
        return if (others.isEmpty()) error
        else "$error (on ${attempts.last().server}, after ${others.joinToString("; ") { describeAttempt(it) }})"
    }

    private fun describeAttempt(attempt: SolveAttempt): String = when {
        // An empty catalog answer is reported as a plain result rather than as a failure.
        attempt.error?.contains("the server returned no catalog stars") == true -> "${attempt.server} returned no catalog stars"
        else -> "${attempt.server} failed: ${attempt.error ?: "no reason given"}"
    }

    /** "after …" describing the attempts before the last one, or null when there were none. */
    fun describeRetries(master: SolvedMaster): String? {
        val retries = attemptsOf(master).dropLast(1)
        return retries.takeIf { it.isNotEmpty() }?.let { "after ${it.joinToString("; ") { attempt -> describeAttempt(attempt) }}" }
    }

    /**
     * The server that solved [passed], when [vizierViable] and it solved with VizieR and the
     * server is among [servers]; null otherwise.
     */
    fun selectServer(passed: SolvedMaster?, vizierViable: Boolean, servers: List<String>): String? {
        passed ?: return null
        // A solve that did not use VizieR, or did not succeed, does not pin its server for later
        // runs.
        if (vizierViable && passed.ok && passed.vizier) {
            return passed.server?.takeIf { it in servers }
        }
        return null
    }

    /** Where a console line's message starts; anything before the first of these is dropped. */
    val logNoisePrefixes = listOf(
        "*** ", "** Warning", "Seed parameters", "Center coordinates:", "Resolution", "* Using the",
        "Downloading Vizier", "Catalog ", "Image center", "RMS error", "console capture failed",
    )
    // Timestamps some console lines start with.
    private val logTimestampPattern = Regex("""\[\d{4}-\d{2}-\d{2} \d{2}:\d{2}:\d{2}]\s?""")

    private fun messageFromLine(line: String): String {
        // The timestamp is removed first, so it cannot hide a noise prefix that follows it.
        val text = line.replace(logTimestampPattern, "").trim()
        // Text before the earliest matching prefix is dropped. A line with no prefix is kept
        // whole.
        return (logNoisePrefixes.map(text::indexOf).filter { it >= 0 }.minOrNull() ?: 0).let(text::substring).trim()
    }

    /**
     * The distinct non-empty messages of [console]; more than 24 are cut to the first and last
     * 12 around "[...]".
     */
    fun relevantLogLines(console: String?): List<String> {
        // A null console yields no lines. Duplicates are removed before the cut, so repeated lines
        // do not use up the 24-line budget.
        val lines = (console ?: "").lineSequence().map(::messageFromLine).filter(String::isNotEmpty).distinct().toList()
        // For example, 30 distinct messages become 12 + "[...]" + 12, which is 25 entries.
        return if (lines.size <= 24) lines else lines.take(12) + "[...]" + lines.takeLast(12)
    }

    /** Up to three distinct `*** Error:` messages of [console] not already in [passedMessage]. */
    fun errorMessages(console: String?, passedMessage: String?): List<String> =
        relevantLogLines(console)
            .filter { it.startsWith("*** Error:") }
            .map { it.removePrefix("*** Error:").trim() }
            .filter { it.isNotEmpty() && (passedMessage == null || it !in passedMessage) }
            .distinct().take(3)

    /** The relevant lines that are not `*** Error:` messages. */
    fun nonErrorLines(console: String?): List<String> =
        relevantLogLines(console).filter { !it.startsWith("*** Error:") }

    /** [value] with every character but tab, newline, carriage return and printable ASCII replaced by '?'. */
    fun sanitizeAscii(value: String): String =
        value.map { if (it == '\t' || it == '\n' || it == '\r' || it in ' '..'~') it else '?' }.joinToString("")

    /**
     * The notice when PixInsight plate solving was asked for, the run was not cancelled, a master
     * came out and no plate-solve step was reported; null otherwise. The wording depends on
     * whether [serverVersion] is at least [minimumNightfrontVersion].
     */
    fun plateSolveWarning(
        calibrationTool: CalibrationTool, settings: StackingSettings, execution: StackExecution,
        serverVersion: String?,
    ): String? {
        if (calibrationTool != CalibrationTool.PIXINSIGHT || !settings.plateSolve || execution.cancelled) return null
        val hostSolved = execution.groups.any { group -> group.masters.any { it.ok } }
        // A reported plate-solve stage in any group counts as solved for the whole run.
        val solved = execution.groups.any { group -> group.stages.any { it.stage == PipelineStage.PLATE_SOLVE.id } }
        if (!hostSolved || solved) return null
        // An unparseable or null version fails the comparison, so it gets the update wording.
        val version = Version.PARSER.parse(serverVersion)
        return if (version != null && version >= minimumNightfrontVersion) {
            "The masters were not plate-solved: the processing server runs NightFront $serverVersion, which can " +
                "plate-solve on PixInsight, but it reported no plate-solve step."
        } else {
            "The masters were not plate-solved: the processing server runs ${serverVersion?.let { "NightFront $it" } ?: "its NightFront"}, " +
                "which cannot plate-solve on PixInsight. Update the server to solve them there."
        }
    }

    /** The first NightFront version that can plate-solve on PixInsight. */
    private val minimumNightfrontVersion = Version.PARSER.parse("3.25.0")!!
}
