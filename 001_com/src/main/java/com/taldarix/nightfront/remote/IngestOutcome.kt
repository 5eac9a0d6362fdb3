package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.Debayering
import com.taldarix.nightfront.processing.RunResult
import com.taldarix.nightfront.processing.StackRunResult
import java.nio.file.Path
import java.time.Duration

/**
 * What ingesting a run directory came to.
 */
sealed interface IngestOutcome {
    /** Whether this outcome counts as a success. */
    val isSuccess: Boolean

    /** The run directory was ingested. */
    data class Ingested(
        /** The directory ingested. */
        val runDir: Path,

        /** The run's result. */
        val result: RunResult,

        /** The forms found, keyed by their path. */
        val forms: Map<Path, Debayering>,

        /** Notes carried along with the result. */
        val notes: List<String>,
    ) : IngestOutcome {
        override val isSuccess: Boolean get() = true
    }

    /** This directory was ingested already. */
    data class AlreadyIngested(val runDir: Path) : IngestOutcome {
        /**
         * Success: a directory ingested before is not a failure, so ingesting it again reports
         * true.
         */
        override val isSuccess: Boolean get() = true
    }

    /** The run has not finished; [state] says where it stands. */
    data class NotFinished(val state: String) : IngestOutcome {
        /**
         * Not a success, though nothing went wrong; isSuccess alone cannot tell this from Failed
         * or OutputsNotVisible.
         */
        override val isSuccess: Boolean get() = false
    }

    /** The run finished with nothing to record. */
    data class NothingToRecord(val reason: String) : IngestOutcome {
        // Success: nothing to do is not a failure.
        override val isSuccess: Boolean get() = true
    }

    /**
     * The run's outputs are not visible yet; [missing] names the ones not found after
     * waiting [waited].
     */
    data class OutputsNotVisible(
        val missing: List<Path>,
        val waited: Duration,
    ) : IngestOutcome {
        /**
         * Not a success even after the wait; missing lists the outputs still not found.
         */
        override val isSuccess: Boolean get() = false
    }

    /** The run could not be ingested; [reason] says why. */
    data class Failed(val reason: String) : IngestOutcome {
        override val isSuccess: Boolean get() = false
    }

    /** A stack run was ingested; [record] is its result and [runDir] its directory. */
    data class StackIngested(
        val runDir: Path,
        val record: StackRunResult,
        val notes: List<String>,
    ) : IngestOutcome {
        /**
         * Success as for Ingested, but no forms map is carried.
         */
        override val isSuccess: Boolean get() = true
    }

    /** A masters run was ingested; [record] is its result and [runDir] its directory. */
    data class MastersIngested(
        val runDir: Path,
        val record: RunResult,
        val notes: List<String>,
    ) : IngestOutcome {
        /**
         * Success; record is a RunResult as in Ingested, so only the type tells them apart.
         */
        override val isSuccess: Boolean get() = true
    }
}
