package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.Debayering
import com.taldarix.nightfront.processing.RunResult
import com.taldarix.nightfront.processing.StackRunResult
import java.nio.file.Path
import java.time.Duration

/**
 * What analysing a run folder found and did. Each state says through [isSuccess] whether it
 * counts as a success.
 */
sealed interface IngestOutcome {

    /** Whether this outcome counts as a success. */
    val isSuccess: Boolean

    /**
     * [runDir] was analysed and recorded; [result] is what was ingested and [forms] maps paths
     * to their [Debayering]. [notes] carries anything worth reporting.
     */
    data class Ingested(
        val runDir: Path,
        val result: RunResult,
        val forms: Map<Path, Debayering>,
        val notes: List<String>,
    ) : IngestOutcome {
        /**
         * Ingested, AlreadyIngested, NothingToRecord, StackIngested and MastersIngested count as
         * success; the other three states do not.
         */
        override val isSuccess: Boolean get() = true
    }

    /** The folder was already analysed -- nothing more to do. */
    data class AlreadyIngested(val runDir: Path) : IngestOutcome {
        /**
         * A folder that was analysed before counts as success, so analysing it again is not
         * reported as an error.
         */
        override val isSuccess: Boolean get() = true
    }

    /** There is nothing to record; [reason] says why. */
    data class NothingToRecord(val reason: String) : IngestOutcome {
        /**
         * Finding nothing to record is still a success; the reason is kept only for reporting.
         */
        override val isSuccess: Boolean get() = true
    }

    /** The outputs in [missing] weren't visible on disk after waiting [waited]. */
    data class OutputsNotVisible(
        val missing: List<Path>, val waited: Duration,
    ) : IngestOutcome {
        /**
         * Counts as a failure even though the outputs may show up later; waited records how long
         * was spent.
         */
        override val isSuccess: Boolean get() = false
    }

    /** The run hasn't finished yet; [state] is the state it reported. */
    data class NotFinished(val state: String) : IngestOutcome {
        /**
         * An unfinished run counts as a failure, with the run's own reported state kept.
         */
        override val isSuccess: Boolean get() = false
    }

    /** The analysis failed; [reason] says why. */
    data class Failed(val reason: String) : IngestOutcome {
        override val isSuccess: Boolean get() = false
    }

    /** A source stack's outputs were measured and recorded as [record]. */
    data class StackIngested(
        val runDir: Path,
        val record: StackRunResult,
        val notes: List<String>,
    ) : IngestOutcome {
        override val isSuccess: Boolean get() = true
    }

    /** A masters build's outputs were measured and recorded as master calibrations. */
    data class MastersIngested(
        val runDir: Path,
        val record: RunResult,
        val notes: List<String>,
    ) : IngestOutcome {
        override val isSuccess: Boolean get() = true
    }

}
