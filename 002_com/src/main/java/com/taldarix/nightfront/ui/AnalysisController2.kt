package com.taldarix.nightfront.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.model.OffsetMode
import com.taldarix.nightfront.planning.ObservingProgram
import com.taldarix.nightfront.planning.RecommenderContext
import com.taldarix.nightfront.planning.TargetPlanner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * State holder for the observing-window analysis the UI drives.
 *
 * The snapshot of the target list is built synchronously at click time; the expensive
 * planning work then runs on [Dispatchers.Default] inside one tracked [Job].
 *
 * Cancellation discipline -- "cancelled means cancelled": exactly one [Job] tracked in
 * [job]; every completion access and every tracked-job write occurs inside
 * `synchronized(lock)`, and a completion is applied only while its coroutine is still
 * active and no newer run or reset has happened since.
 */
class AnalysisController2(
    private val planner: ConfigTargetList,
    private val scope: CoroutineScope,
) {
    /** Result lifecycle. */
    enum class State { Idle, Running, Done, Failed }

    // The state fields are observed by Compose.

    /** Current lifecycle state. */
    var state by mutableStateOf(State.Idle)
        private set

    /**
     * 30 and 90 are passed as the before and after arguments to both buildContext and renderPlan.
     */
    val drillBefore: Int
        get() = 30

    val drillAfter: Int
        get() = 90

    /** The latest completed plan, or null when none. */
    var presentedPlan: ObservingProgram? by mutableStateOf(null)
        private set

    /** Why the latest run could not start or failed; null otherwise. */
    var errorMessage: String? by mutableStateOf(null)
        private set

    var warnings: List<String> by mutableStateOf(emptyList())
        private set

    var offsetModes: Map<String, OffsetMode> by mutableStateOf(emptyMap())
        private set

    var statusText: String? by mutableStateOf(null)
        private set

    /** What the moves behind the latest completed run changed; null when there were none. */
    var summary: MoveSummary? by mutableStateOf(null)
        private set

    val summaryText: String?
        get() = summary?.describe()

    /** True only when a plan is on screen behind an in-flight spinner. */
    val isDrillInFlight: Boolean
        get() = state == State.Running && presentedPlan != null

    /** Rendered snapshot key of the latest completed run. */
    private var presentationKey: String? by mutableStateOf(null)

    /** True only while the current snapshot differs from the one the shown plan was made from. */
    val needsSnapshotRefresh: Boolean
        get() {
            // No completed run means there is nothing to compare against.
            val bodyKey = presentationKey ?: return false
            val before = drillBefore
            val after = drillAfter
            // Rebuilds and renders a fresh snapshot on every read. A build failure reports no
            // refresh instead of throwing from a getter.
            val currentKey = runCatching {
                planner.renderPlan(planner.buildContext(before, after), before, after)
            }.getOrNull() ?: return false
            return currentKey != bodyKey
        }

    val shouldOfferRefresh: Boolean
        get() = !isDrillInFlight && needsSnapshotRefresh

    private val lock = Any()

    /**
     * Generation counter: bumped on reset and on every new run. A completion is applied
     * only if it is the latest call (generation unchanged) AND its coroutine is still
     * active.
     */
    private var generation = 0

    /** Tracks the one in-flight run (cancelled at supersede). */
    private var job: Job? = null

    /** Move labels awaiting a completed run. */
    private val pendingMoves = ArrayList<MoveEntry>()

    /** The plan that was shown when the first pending move was staged. */
    private var movesBaseline: ObservingProgram? = null

    /** Called under the lock when a current run completes, before its result is published. */
    @Volatile
    var onRunComplete: (() -> Unit)? = null
        private set

    private class Snapshot(val target: RecommenderContext, val label: String)

    /** Analyze through the plain window planner. Safe from a click handler. */
    fun analyze(): Job? = analyze { TargetPlanner.plan(it) }

    /** Analyze through [makeWindows]. Returns the tracked job, or null when the run cannot start. */
    fun analyze(makeWindows: (RecommenderContext) -> ObservingProgram): Job? =
        synchronized(lock) {
            launchSupply(makeWindows)
        }

    /** Move the target to [action]'s position, then analyze through the plain window planner. */
    fun analyze(action: ListingBuilder): Job? = analyze(action) { TargetPlanner.plan(it) }

    /**
     * Move the target to [action]'s position, stage a label for the move, then analyze
     * through [makeWindows]. Safe from a click handler.
     */
    fun analyze(
        action: ListingBuilder,
        makeWindows: (RecommenderContext) -> ObservingProgram,
    ): Job? =
        synchronized(lock) {
            val planNow = presentedPlan
            // Falls back to the target's name when no plan is shown or no window lists its
            // contact.
            val moveLabel = planNow?.let { describeTarget(action, it) } ?: action.name
            // The move is applied before launchSupply builds its context, so the snapshot includes
            // it. If the launch cannot start, the label stays staged for the next run.
            planner.moveTarget(action)
            // The first staged move keeps the plan it was made against as the baseline.
            if (pendingMoves.isEmpty()) {
                // When no plan is shown, the baseline is null and the summary's before figures
                // come out null.
                movesBaseline = planNow
            }
            pendingMoves.add(MoveEntry(moveLabel))
            launchSupply(makeWindows)
        }

    /** Clear all analysis state and bump the generation so a late completion is discarded. */
    fun reset() {
        synchronized(lock) {
            // The generation is bumped under the lock, so a completion already waiting on the lock
            // sees the change and discards its result.
            generation++
            job?.cancel()
            job = null
            state = State.Idle
            presentedPlan = null
            presentationKey = null
            warnings = emptyList()
            offsetModes = emptyMap()
            errorMessage = null
            statusText = null
            summary = null
            pendingMoves.clear()
            movesBaseline = null
        }
    }

    /**
     * Build the snapshot synchronously, then launch the planning work on the injected
     * [scope]. Returns the tracked launch job (null when the run could not start).
     * Callers hold [lock].
     */
    private fun launchSupply(makePlan: (RecommenderContext) -> ObservingProgram): Job? {
        // Returning here leaves job, generation and state untouched, so an earlier run keeps going
        // and can still publish.
        if (!planner.targetsResolved()) {
            statusText = "Targets are still resolving. Analyze again once they finish."
            return null
        }
        statusText = null
        val before = drillBefore
        val after = drillAfter
        val snapshot: Snapshot
        try {
            val context = planner.buildContext(before, after)
            snapshot = Snapshot(context, planner.renderPlan(context, before, after))
        } catch (error: Exception) {
            // A snapshot that cannot be built still cancels the previous run and bumps the
            // generation, so that run's late completion cannot overwrite this Failed state.
            job?.cancel()
            generation++
            state = State.Failed
            // Falls back to the exception's class name, then to fixed text, so a failure always
            // leaves a non-null message.
            errorMessage = error.message ?: error::class.simpleName ?: "the analysis could not start"
            return null
        }
        generation++
        val claimedGeneration = generation
        warnings = snapshot.target.warnings
        offsetModes = snapshot.target.offsetModes
        job?.cancel()
        // Moves and baseline are copied at launch, so moves staged after this point belong to the
        // newer run that staging starts.
        val moves = pendingMoves.toList()
        val baseline = movesBaseline
        errorMessage = null
        state = State.Running
        val launched = scope.launch {
            // runCatching also captures the CancellationException of a cancelled run. That outcome
            // is then discarded by the isActive check below rather than reported as Failed.
            val outcome = runCatching {
                withContext(Dispatchers.Default) { makePlan(snapshot.target) }
            }
            synchronized(lock) {
                // A cancelled or superseded run must not touch the published state.
                if (!isActive || claimedGeneration != generation) {
                    return@launch
                }
                // Only a current, active run reaches this hook, and the hook runs before any
                // published field changes.
                onRunComplete?.invoke()
                outcome.fold(
                    onSuccess = { plan ->
                        presentedPlan = plan
                        presentationKey = snapshot.label
                        summary = if (moves.isEmpty()) null else MoveSummary.from(moves, baseline, plan)
                        pendingMoves.clear()
                        movesBaseline = null
                        state = State.Done
                    },
                    onFailure = { error ->
                        errorMessage = error.message ?: error::class.simpleName ?: "the analysis failed"
                        state = State.Failed
                    },
                )
            }
        }
        // The completion block needs the lock the caller still holds, so it cannot run before job
        // is assigned here.
        job = launched
        return launched
    }

    /** Label for a moved target: the plan window holding it, with its panel count for mosaics. */
    private fun describeTarget(action: ListingBuilder, plan: ObservingProgram): String {
        val contact = action.contact
        val match = plan.windows.firstOrNull { contact in it.objectNames }
        if (match == null) {
            return action.name
        }
        // For example, a mosaic window "A" with 4 observations gives "A (4 panels)".
        return if (match.hasName) {
            "${match.title} (${match.observationCount} panels)"
        } else {
            match.title
        }
    }

    /** Before/after figures for the moves behind a completed run. */
    class MoveSummary(
        val movedNames: List<String>,
        val openBeforeSec: Double?,
        val openAfterSec: Double,
        val gapBeforeSec: Double?,
        val gapAfterSec: Double,
    ) {
        fun describe(): String = MoveSummaryFormatter.format(this)

        companion object {
            fun from(
                moves: List<MoveEntry>,
                before: ObservingProgram?,
                after: ObservingProgram,
            ): MoveSummary =
                MoveSummary(
                    moves.map { it.name }.distinct(),
                    before?.openSeconds,
                    after.openSeconds,
                    before?.gapSeconds,
                    after.gapSeconds,
                )
        }
    }

    class MoveEntry(val name: String)
}
