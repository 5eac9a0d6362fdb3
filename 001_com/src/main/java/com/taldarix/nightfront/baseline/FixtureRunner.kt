package com.taldarix.nightfront.baseline

import com.taldarix.nightfront.app.AuthorshipWriter
import com.taldarix.nightfront.app.ConfigDefaults
import com.taldarix.nightfront.app.LoadedSession
import com.taldarix.nightfront.app.PlanAuthorship
import com.taldarix.nightfront.app.SelectionPreference
import com.taldarix.nightfront.app.SessionPlanner
import com.taldarix.nightfront.catalog.StandardCatalog
import com.taldarix.nightfront.model.CatalogEntry
import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.LocationZoneResolver
import com.taldarix.nightfront.model.Schedule
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.scheduling.FrontBuilder
import com.taldarix.nightfront.scheduling.GaSolveResult
import com.taldarix.nightfront.scheduling.GaSolver
import com.taldarix.nightfront.sequence.SequenceBuilder
import com.taldarix.nightfront.mosaic.ConfigTargets
import com.taldarix.nightfront.ui.screens.AuthorshipFactory

import java.io.File
import java.time.Instant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.aa

/**
 * Runs corpus fixtures through the app's own session loading, GA solve and target-file export.
 */
object FixtureRunner {

    /**
     * Solves one corpus fixture twice (single- and multi-threaded) with captured output, writes the
     * captures and the formatted fronts into [bundle], then exports the target files of the pick
     * from the multi-threaded front. Returns the first and last value of the session's twilight
     * window.
     */
    fun solveFixture(bundle: BundleWriter, dir: File, entry: CorpusEntry): Pair<Long, Long> {
        val root = "ga/${entry.baseName}"
        // runBlocking lets this non-suspending runner call the suspending loadSession.
        val loaded = kotlinx.coroutines.runBlocking {
            SessionPlanner.loadSession(entry.file, StandardCatalog.default())
        }
        val session = loaded.imagingSession
        val window = session.twilightWindow
        val start = window.first
        val end = window.last
        val params = ConfigDefaults.fixedGenerations()
            ?: error("-Dnightfront.replication.fixedGenerations is required")
        // Header lines of a formatted front; [thr] names the threading of the solve.
        fun headers(thr: String) = listOf(
            "fixture: ${entry.name}",
            "path: loadSession(NightDateSource.FromConfig) -> GeneticScheduler.solve",
            "threads: $thr",
            "seed: ${ConfigDefaults.seed()}  population: ${params.population}  " +
                "generations: ${params.generations}",
            "dwellScale: ${ReportFormatter.fmt(0.5)}  " +
                "seeds: default (GREEDY)",
            "mutationProb: ${ReportFormatter.fmt(loaded.mutationProbability)}  " +
                "crossoverProb: ${ReportFormatter.fmt(loaded.crossoverProbability)}",
            "forecastSource: ${loaded.forecastSource}  nightDate: ${session.nightDate}  " +
                "nights: ${session.twilightRanges.size}",
        )
        // Both solves run with their stdout/stderr captured.
        val st = solveCaptured(session, params, loaded, mt = false)
        val mt = solveCaptured(session, params, loaded, mt = true)
        for ((label, r) in listOf("st" to st, "mt" to mt)) {
            // A failed solve throws before its own captures are written. If only MT fails, ST's
            // captures are already in the bundle.
            if (r.error != null) throw IllegalStateException("${entry.name}: $label solve failed", r.error)
            // A "Cloning" line on stdout means kermit still logs below WARN.
            if (r.stdout.contains("Cloning")) {
                throw IllegalStateException("${entry.name}: kermit is still logging below WARN " +
                    "during the solve")
            }
            bundle.writeFile("$root/solve-$label-stdout.txt", r.stdout)
            bundle.writeFile("$root/solve-$label-stderr.txt", r.stderr)
        }
        // Reached only when both errors are null, so both blocks returned a value.
        val front = ReportFormatter.formatFront(headers("ST"), st.value!!)
        val frontMt = ReportFormatter.formatFront(headers("MT"), mt.value!!)
        bundle.writeFile("$root/front-st.txt", front)
        // Everything after the threads line of the header is compared.
        val stLines = front.lines().drop(3)
        val mtLines = frontMt.lines().drop(3)
        val differAt = stLines.indices.firstOrNull { i -> i >= mtLines.size || stLines[i] != mtLines[i] }
            ?: if (mtLines.size != stLines.size) stLines.size else null
        bundle.writeFile("$root/st-vs-mt.txt", if (differAt == null) {
            "IDENTICAL (every line after the threads header; front-mt.txt is therefore not written)\n"
        } else {
            "DIFFERENT at body line ${differAt + 1}:\n" +
                "  ST: ${stLines.getOrNull(differAt)}\n  MT: ${mtLines.getOrNull(differAt)}\n"
        })
        // front-mt.txt is written only when the bodies differ.
        if (differAt != null) bundle.writeFile("$root/front-mt.txt", frontMt)

        // The MT front, not the ST one, feeds both the pick and the authorship.
        val front0 = mt.value!!.paretoFront
        val pick = FrontBuilder.front(front0, null)
        // Without a pick, only none.txt is written, and the export directory is never created.
        if (pick == null) {
            bundle.writeFile("$root/export/none.txt", "empty front — nothing to export\n")
            return start to end
        }
        val export = File(dir, "$root/export")
        export.mkdirs()
        writeTargetFiles(pick.schedule, session, session.targets, loaded.catalogEntries, export) { s ->
            AuthorshipFactory.create(s, front0, emptyList(), emptyMap(), Instant.now().toString())
        }
        // selection.json appears only when a selection exists for the pick.
        val selection = AuthorshipFactory.selectionFor(pick.schedule, front0)
        if (selection != null) File(export, "selection.json")
            .writeText(SequenceBuilder.planExporter.encodeToString(SelectionPreference.serializer(), selection))
        bundle.writeDirectory(export, "$root/export", null)
        return start to end
    }

    /**
     * Writes one `TargetsForTonight_<date>.json` per night of [session], in night order, dated in
     * the session location's zone. The authorship [authorshipOf] gives for [schedule] is attached
     * to each file, or the files are detached when there is none.
     */
    fun writeTargetFiles(
        schedule: Schedule,
        session: ImagingSession,
        targets: List<Target>,
        catalog: List<CatalogEntry>,
        dir: File,
        authorshipOf: (Schedule) -> PlanAuthorship?,
    ) {
        // Sorting by start makes i the night order. That i is also the index handed to
        // buildTargets.
        val sortedRanges = session.twilightRanges.sortedBy { it.first }
        // Authorship is computed once and shared by every night's file.
        val prov = authorshipOf(schedule)
        for (i in sortedRanges.indices) {
            // The file name comes from the local date of the night's start. Two nights starting on
            // the same local date map to the same file, and the later one overwrites it.
            val nightLocal = Instant.ofEpochSecond(sortedRanges[i].first)
                .atZone(LocationZoneResolver.zoneFor(session.location)).toLocalDate()
            val tf = SequenceBuilder.buildTargets(schedule, session, i, targets, catalog)
            val out = File(dir, "TargetsForTonight_${nightLocal}.json")
            out.writeText(SequenceBuilder.planExporter.encodeToString(kotlinx.b.e.k.serializer(), tf))
            if (prov != null) AuthorshipWriter.attach(out, prov) else AuthorshipWriter.detach(out)
        }
    }

    /**
     * Copies the fixture into [appDir] and loads it from there with the standard catalog, then
     * binds the nightly forecast and waits for target resolution and the forecast load. Throws when
     * the session is refused or no forecast arrives.
     */
    fun loadFixtureSession(entry: CorpusEntry, appDir: File): ConfigTargets {
        val copy = File(appDir, entry.name)
        // overwrite = true lets repeated runs replace an earlier copy in appDir.
        entry.file.copyTo(copy, overwrite = true)
        val vm = ConfigTargets(CoroutineScope(aa.c()))
        val err = vm.loadSession(copy)
        if (err != null) throw IllegalStateException("${entry.name}: $err")
        vm.loadCatalog(StandardCatalog.default())
        awaitCondition("target resolution") { vm.isResolved }
        // The forecast is bound only after resolution, since it is built from vm.date.
        vm.bindForecast(NightlyForecastSource(vm.date))
        awaitCondition("forecast load") { !vm.isForecastLoading }
        // A note, or an empty slot list, counts as a failed load even though loading has finished.
        if (vm.note != null || vm.forecastSlots.isEmpty()) {
            throw IllegalStateException("${entry.name}: forecast did not load: ${vm.note}")
        }
        return vm
    }

    /** Hands [scan] the keys of the loaded events plus the status text, if any. */
    fun collectTargetNames(scan: BundleFormatter, vm: ConfigTargets) {
        // The status text is appended only when it is non-null.
        scan.setNames(vm.events.map { it.key } + listOfNotNull(vm.statusText))
    }

    /** Saves the session into a `roundtrip` directory below [appDir] and returns that directory. */
    fun roundTrip(vm: ConfigTargets, entry: CorpusEntry, appDir: File): File {
        val trip = File(appDir, "roundtrip"); trip.mkdirs()
        vm.save(File(trip, entry.name), confirm = true)
        return trip
    }

    /**
     * Polls condition every 20 ms until it holds, throwing once timeoutSec has passed. The
     * condition is checked before the deadline, so one that holds at the deadline still returns.
     */
    fun awaitCondition(what: String, timeoutSec: Long = 300, condition: () -> Boolean) {
        // The deadline uses monotonic nanoTime, and the product is computed as a Long. Example:
        // 300 s gives 300_000_000_000 ns.
        val deadline = System.nanoTime() + timeoutSec * 1_000_000_000
        while (!condition()) {
            if (System.nanoTime() >= deadline) throw IllegalStateException("Timed out after ${timeoutSec}s waiting for $what")
            Thread.sleep(20)
        }
    }

    // ---- the two solves -------------------------------------------------------------------------

    /** The directly-invoked solve of [solveOnce], captured at process level (see [capture]). */
    private fun solveCaptured(
        session: ImagingSession, params: ConfigDefaults.GaParams, loaded: LoadedSession, mt: Boolean,
    ): SolveResult<GaSolveResult> =
        capture { solveOnce(session, params, loaded, mt) }

    /**
     * One GA solve of [session] with the fixed generations/population and the loaded mutation and
     * crossover rates; only the threading ([mt]) differs between the two controls.
     */
    private fun solveOnce(
        session: ImagingSession, params: ConfigDefaults.GaParams, loaded: LoadedSession, mt: Boolean,
    ) = GaSolver(session).solve(
        generations = params.generations, population = params.population!!,
        mutationProb = loaded.mutationProbability, crossoverProb = loaded.crossoverProbability,
        useThreads = mt,
        clearFloor = 0.5,
        seedDays = ConfigDefaults.gaSeedDays(),
    )

}
