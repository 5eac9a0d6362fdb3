package com.taldarix.nightfront.ninalog

data class NinaLogParseResult(
    val processes: List<NinaProcessLog>,
) {
    /**
     * Filters again on every access, keeping only processes that drove real equipment: a
     * simulator run is left out of the analysis, as the scanner and diagnostics leave it out.
     */
    val activeProcesses: List<NinaProcessLog> get() = processes.filter { CalibrationMode.SIMULATOR !in it.flags }
}
