/*
 * Collects stage results, master results, frame verdicts and a status for one stacking run, and
 * rewrites the whole JSON result file after each change. Every mutator appends or assigns and then
 * calls persist. Persist encodes a fresh StackRunResult and passes it to the write function. Write
 * failures are not thrown; callers read errorMessage instead.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal class StackResultRecorder(
    private val resultPath: Path,
    private val startedAt: String,
    private val write: (Path, String) -> Unit = { path, text ->
        Files.createDirectories(path.parent)
        Files.writeString(path, text)
    },
) {
    private val stageResults = mutableListOf<StageResult>()
    private val masterResults = mutableListOf<MasterResult>()
    private val frameVerdicts = mutableListOf<FrameVerdict>()
    private var status: String? = null
    // Properties left at their defaults are omitted, while null properties are written as explicit
    // nulls.
    private val json = Json {
        encodeDefaults = false
        explicitNulls = true
    }
    // Holds the last failure message; a later successful write does not clear it.
    var errorMessage: String? = null
        private set

    fun addStageResult(result: StageResult) {
        stageResults += result
        persist()
    }

    fun addMasterResults(results: List<MasterResult>) {
        // An empty list returns early and does not rewrite the file.
        if (results.isEmpty()) return
        masterResults += results
        persist()
    }

    fun addFrameVerdicts(verdicts: List<FrameVerdict>) {
        if (verdicts.isEmpty()) return
        frameVerdicts += verdicts
        persist()
    }

    fun setStatus(value: String) {
        status = value
        persist()
    }

    // The status is stored as finishedAt, the lists are copied so later additions leave this
    // result unchanged, and each ledger entry goes through withFiniteValues.
    fun buildRunResult(): StackRunResult = StackRunResult(
        1,
        startedAt = startedAt,
        finishedAt = status,
        stages = stageResults.toList(),
        masters = masterResults.toList(),
        ledger = frameVerdicts.map { it.withFiniteValues() },
    )

    /** Rewrites the result file; a failure is kept in [errorMessage] instead of being thrown. */
    private fun persist() {
        runCatching {
            val text = json.encodeToString(buildRunResult())
            write(resultPath, text)
        }.onFailure { error ->
            errorMessage = error.message ?: error::class.simpleName
        }
    }
}
