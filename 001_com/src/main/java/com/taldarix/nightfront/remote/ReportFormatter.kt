/*
 * Turns a capability report into display lines in a fixed order: app version and OS, wire
 * contract, one line per engine, projects folder, CPU cores, working folder, then job status. Each
 * private helper renders one facts object as a single string, and nothing is kept between calls.
 */
package com.taldarix.nightfront.remote

/**
 * Formats a [CapabilityReport] into ordered display lines for the
 * capability dialog.
 */
object ReportFormatter {
    /**
     * The peer's contract comes from report.schemas, while wire is this side's contract and
     * defaults to ProbeRegistry.all.
     */
    fun format(report: CapabilityReport, wire: Map<String, String> = ProbeRegistry.all): List<String> = buildList {
        add(
            "NightFront ${report.appVersion} on " +
                "${report.os.name} ${report.os.version}, ${report.os.arch}",
        )
        add(formatWireContract(report.schemas, wire))
        report.engines.forEach { add(formatEngine(it)) }
        add(formatProjects(report.projects))
        add("CPU cores: ${report.cpuCores}")
        add(formatWorkspace(report.workspace))
        add(formatJobStatus(report))
    }

    /**
     * The peer's declared wire contract, and whether it equals this
     * NightFront's.
     */
    private fun formatWireContract(
        wirePeer: Map<String, String>,
        wireMine: Map<String, String>,
    ): String {
        val declared = if (wirePeer.isEmpty()) {
            "none stated"
        } else {
            wirePeer.entries.joinToString(", ") { (kind, version) -> "$kind $version" }
        }
        // Map equality compares every kind and version regardless of order, so peer {a=1} against
        // local {a=1, b=2} differs and lists the local contract.
        val verdict = if (wirePeer == wireMine) {
            "the same as this NightFront"
        } else {
            "this NightFront has " +
                wireMine.entries.joinToString(", ") { (kind, version) -> "$kind $version" }
        }
        return "Wire contract: $declared \u2014 $verdict"
    }

    /**
     * The order of checks matters: a null executable reads "not set" before presence is looked at.
     */
    private fun formatEngine(engine: EngineFacts): String = when {
        engine.executable == null -> "${engine.label}: not set"
        !engine.present -> "${engine.label}: no file at ${engine.executable}"
        else -> "${engine.label}: found, version ${engine.version ?: "unknown"} \u2014 ${engine.executable}"
    }

    private fun formatProjects(projects: ProjectsFacts): String {
        val path = projects.path ?: return "Projects folder: not set"
        // Existence is checked first, so a missing folder reads "not reachable" whatever its
        // readable and writable flags say.
        val access = when {
            !projects.exists -> "not reachable"
            projects.readable && projects.writable -> "readable and writable"
            projects.readable -> "readable, not writable"
            projects.writable -> "writable, not readable"
            else -> "neither readable nor writable"
        }
        // Manifestations are named only when access is degraded.
        val manifestations = projects.detail
            ?.takeIf { it.isNotBlank() && (!projects.exists || !projects.readable || !projects.writable) }
            ?.let { " ($it)" }
            ?: ""
        return "Projects folder: $access$manifestations \u2014 $path"
    }

    private fun formatWorkspace(ws: WorkspaceFacts): String {
        // The byte count is divided by 2^30, so 5_368_709_120 shows as "5.0 GB free"; the decimal
        // separator follows the default locale.
        val free = ws.freeBytes?.let { String.format("%.1f GB free", it / 1_073_741_824.0) }
            ?: "free space unknown"
        return "Working folder: $free \u2014 ${ws.path}"
    }

    private fun formatJobStatus(report: CapabilityReport): String = when {
        // A client's job outranks a local run, and its id is cut to at most 8 characters.
        report.runningJobId != null -> "Running a client's job now (job ${report.runningJobId.take(8)})"
        report.localRun != null -> "Running a run of its own now: ${report.localRun}"
        else -> "No job running"
    }
}
