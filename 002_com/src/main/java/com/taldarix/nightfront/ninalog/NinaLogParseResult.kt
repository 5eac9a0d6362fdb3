package com.taldarix.nightfront.ninalog

data class NinaLogParseResult(
    val processes: List<NinaProcessLog>,
) {
    /**
     * Filters again on every access, keeping only processes not yet finished.
     */
    val activeProcesses: List<NinaProcessLog> get() = processes.filter { !it.isFinished }
}
