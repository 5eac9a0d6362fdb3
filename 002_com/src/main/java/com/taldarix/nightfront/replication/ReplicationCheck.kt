/*
 * Runs a replication self-check against a directory. parseArgs extracts the directory from the
 * --check-replication flag, and runCheck refuses to run unless user.home points at <dir>/_home and
 * any configured baseline header passes. buildCorpusSubset then fixes the seed and solver
 * settings, passes each corpus input through Replicator into a ReplicationWriter, and checks the
 * paths it wrote against listExpectedFiles via diffPaths. writeReport appends the final status
 * line, saves report.txt and echoes it, returning 0 on pass, 1 on refusal or 2 on failure.
 */
package com.taldarix.nightfront.replication

import com.taldarix.nightfront.baseline.ArtifactKind
import com.taldarix.nightfront.baseline.ToolchainBaseline
import com.taldarix.nightfront.scheduler.LogSeverity
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.time.Instant
import java.util.Locale

object ReplicationCheck {

    /** Writes the corpus subset under [dir] plus a report; returns 0 on pass,
     *  1 when the check is refused and 2 when it fails. */
    fun runCheck(dir: File?): Int {
        if (dir == null) {
            System.err.println(
                "--check-replication=<dir> is required (a directory holding corpus/inputs/*.json)"
            )
            return 1
        }
        val report = File(dir, "report.txt")
        val lines = mutableListOf<String>()
        // user.home must point at <dir>/_home so the real ~/.config/nightfront is never touched.
        val myHome = File(dir, "_home").canonicalFile
        // Both sides are canonicalised so that relative paths or symlinked forms of the same
        // directory still compare equal.
        val realHome = File(System.getProperty("user.home") ?: "").canonicalFile
        if (realHome != myHome) {
            return writeReport(lines, dir, report, 1,
                "REFUSED: user.home is $realHome; run with -Duser.home=$myHome so nothing touches the real ~/.config/nightfront")
        }
        // The JDK baseline check only runs when this property is set; a missing file or a non-null
        // message from checkBaseline refuses with code 1.
        System.getProperty("nightfront.replication.baselineHeader")?.let { path ->
            val header = File(path)
            if (!header.isFile) {
                return writeReport(lines, dir, report, 1,
                    "REFUSED: the baseline has no HEADER.txt at $header, so its JDK cannot be checked")
            }
            ToolchainBaseline.checkBaseline(header.readText())?.let {
                return writeReport(lines, dir, report, 1, it)
            }
        }
        return try {
            val corpus = dir.canonicalFile
            lines += buildCorpusSubset(corpus, myHome)
            writeReport(lines, dir, report, 0, "PASSED")
        } catch (t: Throwable) {
            val trace = StringWriter().also { t.printStackTrace(PrintWriter(it)) }.toString()
            writeReport(lines, dir, report, 2, "FAILED: ${t::class.qualifiedName}: ${t.message}\n$trace")
        }
    }

    private fun buildCorpusSubset(dir: File, myHome: File): List<String> {
        val now = Instant.now().epochSecond
        // These settings are process-wide and stay in effect after the method returns.
        Locale.setDefault(Locale.US)
        // Fixed replication parameters for the solves below.
        System.setProperty("nightfront.replication.seed", "20260929")
        System.setProperty("nightfront.replication.fixedGenerations", "25")
        System.setProperty("nightfront.replication.population", "40")
        System.setProperty("nightfront.forecast.keylessDefault", "stub")

        val severity = LogSeverity.setWarnSeverity()

        val corpus = File(dir, "corpus")
        // The work directory is wiped and recreated on every run, so each replay starts from an
        // empty tree.
        val work = File(dir, "_work").apply { deleteRecursively(); mkdirs() }
        myHome.mkdirs()
        val subset = CorpusInput.loadCorpus(File(corpus, "inputs"))
        // Each pair maps a real directory to the placeholder token handed to ReplicationContext.
        val mappings = listOf(work to "<work>", myHome to "<home>")
        val context = ReplicationContext(
            mappings,
            subset.joinToString("\n") { it.inputFile.readText() },
            now
        )
        val writer = ReplicationWriter(corpus, context)
        writer.write("_harness/kermit.txt", severity + "\n")

        subset.forEachIndexed { index, input ->
            Replicator.replicate(writer, work, input)
            // Only the first input gets the appstate round trip, which matches the take(1) in
            // listExpectedFiles.
            if (index == 0) {
                val probe = File(work, "appstate/${input.baseName}").apply { mkdirs() }
                val state = Replicator.loadSession(input, probe)
                Replicator.collectSolutions(context, state)
                val produced = Replicator.writeRoundtrip(state, input, File(work, "appstate/${input.baseName}"))
                writer.write("appstate/${input.baseName}/roundtrip/${input.fileName}",
                    File(produced, input.fileName).readText(),
                    ArtifactKind.classify(input.fileName, input.fileName))
            }
        }

        val missing = diffPaths(writer.written, subset.map { it.baseName })
        check(missing.isEmpty()) { "the corpus subset is missing: ${missing.joinToString()}" }

        return buildList {
            add("NightFront --check-replication — corpus subset written by the classes this process was launched from")
            add("seed 20260929  population 40  generations 25")
            add("inputs: ${subset.joinToString { it.fileName }}  (round trip: ${subset.first().fileName})")
            add("files written under ${corpus}:")
            writer.written.sorted().forEach { add("  $it") }
        }
    }

    private fun writeReport(lines: MutableList<String>, dir: File, report: File, code: Int, tail: String): Int {
        lines += tail
        // Failures from mkdirs or writing the report are swallowed, so the console output and the
        // return code still go out.
        runCatching { dir.mkdirs(); report.writeText(lines.joinToString("\n", postfix = "\n")) }
        (if (code == 0) System.out else System.err).println(lines.joinToString("\n"))
        return code
    }

    /** Every path the corpus subset is expected to contain for the given inputs. */
    fun listExpectedFiles(inputs: List<String>): List<String> = buildList {
        // The result is one harness file, six ga files per input and one round-trip file for the
        // first input; inputs ["a","b"] give 1 + 12 + 1 = 14 paths.
        add("_harness/kermit.txt")
        inputs.forEach { input ->
            listOf(
                "solve-st-stdout.txt", "solve-st-stderr.txt",
                "solve-mt-stdout.txt", "solve-mt-stderr.txt",
                "front-st.txt", "st-vs-mt.txt"
            ).forEach { add("ga/$input/$it") }
        }
        inputs.take(1).forEach { add("appstate/$it/roundtrip/$it.json") }
    }

    /** Paths the subset still lacks: expected files that were not written, and export
     *  folders with nothing written under them (marked with a trailing "*"). */
    fun diffPaths(written: List<String>, inputs: List<String>): List<String> {
        val have = written.toSet()
        val missing = listExpectedFiles(inputs).filterNot { it in have }.toMutableList()
        val exportGroups = inputs.map { "ga/$it/export/" }
        // exportHave holds the export groups that have no written path starting with their prefix.
        val exportHave = exportGroups.filterNot { group -> written.any { it.startsWith(group) } }
        missing += exportHave.map { "$it*" }
        return missing
    }

    class ReplicationArgs(val dir: File?)

    fun parseArgs(args: Array<String>): ReplicationArgs? {
        /**
         * Only the first matching argument is used; if no argument matches, the result is null.
         */
        val first = args.firstOrNull {
            it == "--check-replication" || it.startsWith("--check-replication=")
        } ?: return null
        /**
         * A bare "--check-replication", or one with nothing after '=', yields a null dir, which
         * runCheck refuses with code 1.
         */
        val path = first.substringAfter('=', "").trim()
        return ReplicationArgs(if (path.isEmpty()) null else File(path).absoluteFile)
    }
}
