package com.taldarix.nightfront.ui

import kotlinx.coroutines.Job

/** What starting a session reports: either it may begin, or the run is refused before it starts. */
sealed interface StartGate {
    /** Cleared to begin. The checks are re-read from the run each time they are asked. */
    class Proceed(
        val job: Job,
        val run: RunSession?,
        private val labelSource: () -> String?,
        private val finishedCheck: () -> Boolean = { run?.stopped == true },
        private val busyCheck: () -> Boolean = { run?.completed == true },
        private val outcomeSource: () -> SessionState? = { run?.outcome },
        private val localOnly: Boolean = run?.offline == true,
    ) : StartGate {
        fun currentLabel(): String? = labelSource()

        // Reads run.stopped on every access by default. A null run gives false.
        val isFinished: Boolean get() = finishedCheck()

        // By default, reads run.completed on each access.
        val isBusy: Boolean get() = busyCheck()

        /** Where this session ended, if it did. */
        fun currentOutcome(): SessionState? = outcomeSource()

        /** Waits for [job] to finish, then reads the label. */
        suspend fun awaitLabel(): String? {
            // The job completes once settle completes the signal and any children finish, or when
            // it is cancelled.
            job.join()
            return currentLabel()
        }

        companion object {
            /**
             * The label is the run's headline, read at the time it is asked.
             */
            fun create(run: RunSession): Proceed = Proceed(run.job, run, labelSource = { labelOf(run) })

            private fun labelOf(run: RunSession): String? = run.headline
        }
    }

    /** The start was refused. */
    data class Refused(val reason: String) : StartGate

    /** There was nothing for the start to do. */
    data class NothingToDo(val note: String) : StartGate
}
