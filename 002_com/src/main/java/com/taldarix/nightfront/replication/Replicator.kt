package com.taldarix.nightfront.replication

import com.taldarix.nightfront.app.PlanAuthorship
import com.taldarix.nightfront.app.ReplicationSettings
import com.taldarix.nightfront.baseline.capture
import com.taldarix.nightfront.app.planNights
import com.taldarix.nightfront.catalog.SimbadResolver
import com.taldarix.nightfront.export.ExportSettings
import com.taldarix.nightfront.model.FilterDefinition
import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.Schedule
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.scheduler.GaSolveResult
import com.taldarix.nightfront.scheduler.SessionPlanner
import com.taldarix.nightfront.scheduler.select
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.TargetsExport
import com.taldarix.nightfront.ui.screens.authorshipFor

import java.io.File
import java.time.Instant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * Replication runs over corpus fixtures: the genetic solve of each fixture ([replicate]) and the
 * save/load round trip through [AnalysisState] ([loadSession], [collectSolutions],
 * [writeRoundtrip]).
 */
internal object Replicator {

    /**
     * Solves the fixture's Pareto front single- and multi-threaded, writes the solves' output and
     * the reports under `ga/<baseName>`, and exports the bin-selected plan of the multi-threaded
     * front. Returns the first and last value of the session's first twilight range.
     */
    fun replicate(resolver: ReplicationWriter, outDir: File, input: CorpusInput): Pair<Long, Long> {
        val prefix = "ga/${input.baseName}"
        val loaded = runBlocking {
            planNights(
                inputFile = input.inputFile,
                idPattern = SimbadResolver.catalogIdPattern,
            )
        }
        val session = loaded.session
        val dates = session.firstTwilightRange()
        val firstNight = dates.first to dates.last

        val gens = ReplicationSettings.readFixedGenerations()
            ?: error("-Dnightfront.replication.fixedGenerations is required")

        fun header(threads: String) = listOf(
            "fixture: ${input.fileName}",
            "path: loadSession(NightDateSource.FromConfig) -> GeneticScheduler.solve",
            "threads: $threads",
            "seed: ${ReplicationSettings.readSeed()}  population: ${gens.population}  " +
                "generations: ${gens.generations}",
            "dwellScale: ${PlanReport.encodeDouble(0.5)}" +
                "  seeds: default (GREEDY)",
            "mutationProb: ${PlanReport.encodeDouble(loaded.gaMutationProbability)}" +
                "  crossoverProb: ${PlanReport.encodeDouble(loaded.gaCrossoverProbability)}",
            "forecastSource: ${loaded.forecastSource}" +
                "  nightDate: ${session.nightDate}  nights: ${session.twilightRanges.size}",
        )

        // Both solves take the same seed, population, generations and probabilities and differ
        // only in parallel, so any difference in their fronts comes from threading.
        fun solve(threads: Boolean): GaSolveResult = SessionPlanner(session).plan(
            population = gens.population!!,
            generations = gens.generations,
            mutationRate = loaded.gaMutationProbability,
            crossoverRate = loaded.gaCrossoverProbability,
            parallel = threads,
            warmStartBias = 0.5,
            rng = ReplicationSettings.readSeedValue(),
        )

        // The single-threaded solve runs to completion before the multi-threaded one starts, so
        // their captured output never interleaves.
        val single = capture { solve(false) }
        val multi = capture { solve(true) }
        for ((threads, result) in listOf("st" to single, "mt" to multi)) {
            // A failed solve stops the run here, before its output files or report are written.
            result.error?.let { throw IllegalStateException("${input.fileName}: $threads solve failed", it) }
            check("Cloning" !in result.stdout) {
                // A "Cloning" line in the captured output means kermit logged below WARN during the solve.
                val message =
                    "${input.fileName}: kermit is still logging below WARN during the solve"
                message
            }
            resolver.write("$prefix/solve-$threads-stdout.txt", result.stdout)
            resolver.write("$prefix/solve-$threads-stderr.txt", result.stderr)
        }

        val report = PlanReport.formatResult(header("ST"), result = single.value!!)
        val multiReport = PlanReport.formatResult(header("MT"), result = multi.value!!)
        resolver.write("$prefix/front-st.txt", report)
        // Compare every line after the three header lines and write the multi-threaded report only
        // when the two differ.
        val stBody = report.lines().drop(3)
        val mtBody = multiReport.lines().drop(3)
        val firstDivergence = stBody.indices.firstOrNull { index ->
            index >= mtBody.size || stBody[index] != mtBody[index]
        } ?: stBody.size.takeIf { mtBody.size != it }
        resolver.write(
            "$prefix/st-vs-mt.txt",
            if (firstDivergence == null) {
                "IDENTICAL (every line after the threads header; " +
                    "front-mt.txt is therefore not written)\n"
            } else {
                "DIFFERENT at body line ${firstDivergence + 1}:\n" +
                    "  ST: ${stBody.getOrNull(firstDivergence)}\n" +
                    "  MT: ${mtBody.getOrNull(firstDivergence)}\n"
            },
        )
        // front-mt.txt exists only when st-vs-mt.txt reports a difference.
        if (firstDivergence != null) {
            resolver.write("$prefix/front-mt.txt", multiReport)
        }
        val pareto = multi.value!!.paretoFront

        // An empty front selects no bin. Then only none.txt is written and the export directory
        // gets no plan files.
        val bin = select(pareto, preference = null)
        val exportDir = File(outDir, "$prefix/export")
        if (bin == null) {
            resolver.write(
                "$prefix/export/none.txt",
                "empty front \u2014 nothing to export\n",
            )
            return firstNight
        }
        exportDir.mkdirs()

        // The timestamp is taken when the plan is built, so exported authorship differs from run
        // to run.
        fun authoredPlan(schedule: Schedule) = authorshipFor(
            schedule = schedule,
            pareto = pareto,
            comments = emptyList(),
            commentRecords = emptyMap(),
            now = Instant.now().toString(),
        )

        exportAndPrint(
            bin.schedule, session, session.targets, loaded.filterDefinitions, exportDir,
            loaded.movingExport, ::authoredPlan,
        )
        resolver.writeTree(exportDir, "$prefix/export", null)

        return firstNight
    }

    /**
     * Copy the fixture into [dir] and load it into a fresh [AnalysisState]: load the file, set the
     * catalog, await target resolution, attach the forecast source and await the forecast load.
     */
    fun loadSession(input: CorpusInput, dir: File): AnalysisState {
        val target = File(dir, input.fileName)
        // Overwriting lets a rerun into the same directory proceed; copyTo throws if the target
        // exists and overwrite is false.
        input.inputFile.copyTo(target, overwrite = true)
        val state = AnalysisState(CoroutineScope(Dispatchers.Unconfined))
        // A non-null result from loadFile is treated as the load's error message.
        state.loadFile(target)?.let { error("${input.fileName}: $it") }
        state.useCatalog(SimbadResolver.catalogIdPattern)
        // Each wait blocks this thread, polling every 20 ms for up to 300 s.
        awaitCondition("target resolution") { state.targetsResolved() }
        state.attachForecast(NightForecastSource(state.sourceClient()))
        awaitCondition("forecast load") { !state.isBusy }
        // An empty forecast counts as a failure even when no load error is reported.
        check(state.loadError() == null && state.forecastSlots().isNotEmpty()) {
            "${input.fileName}: forecast did not load: ${state.loadError()}"
        }
        return state
    }

    /** Record the contacts of the state's bookings, plus its extra booking if any, in [ctx]. */
    fun collectSolutions(ctx: ReplicationContext, state: AnalysisState) {
        val bookings = state.bookings().map { it.contact }
        // The extra booking, when present, is recorded after the regular bookings, and a null one
        // adds nothing.
        ctx.registerAliases(bookings + listOfNotNull(state.extraBooking()))
    }

    /** Save the fixture back through the library's own writer, into a fresh directory. */
    fun writeRoundtrip(state: AnalysisState, input: CorpusInput, dir: File): File {
        val outDir = File(dir, "roundtrip")
        outDir.mkdirs()
        state.saveTo(File(outDir, input.fileName), move = true)
        return outDir
    }

    /**
     * Poll [condition] every 20 ms until it holds, throwing after [timeoutSeconds].
     */
    fun awaitCondition(
        description: String,
        timeoutSeconds: Long = 300,
        condition: () -> Boolean,
    ) {
        // The default of 300 s gives a deadline 300_000_000_000 ns ahead.
        val deadline = System.nanoTime() + timeoutSeconds * 1_000_000_000L
        while (!condition()) {
            // The condition is tested before the deadline. A condition that already holds returns
            // at once without sleeping, and one that turns true on the last poll still succeeds.
            check(System.nanoTime() < deadline) {
                "Timed out after ${timeoutSeconds}s waiting for $description"
            }
            Thread.sleep(20)
        }
    }


    /**
     * Export one night's files for [schedule] to [dir], with the plan authorship built by
     * [buildPlan].
     */
    fun exportAndPrint(
        schedule: Schedule,
        session: ImagingSession,
        targets: List<Target>,
        filterDefinitions: List<FilterDefinition>,
        dir: File,
        settings: ExportSettings,
        buildPlan: (Schedule) -> PlanAuthorship,
    ) {
        TargetsExport.writeNightFiles(
            folder = dir,
            schedule = schedule,
            session = session,
            targets = targets,
            filters = filterDefinitions,
            exportSettings = settings,
            targetSettings = null,
            authorship = buildPlan(schedule),
        )
    }
}
