package com.taldarix.nightfront.ui.sky

import kotlinx.coroutines.Dispatchers
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.app.TailOffsetConfig
import com.taldarix.nightfront.app.TailOffsetRules
import com.taldarix.nightfront.astro.CatalogEntry
import com.taldarix.nightfront.astro.RaDec
import com.taldarix.nightfront.astro.ScreenPoint
import com.taldarix.nightfront.astro.SkyPoint
import com.taldarix.nightfront.astro.SkyView
import com.taldarix.nightfront.discovery.CatalogObject
import com.taldarix.nightfront.model.ImagingOptics
import com.taldarix.nightfront.skymap.NavigationMode as DragMode
import com.taldarix.nightfront.skymap.FrameGeometry
import com.taldarix.nightfront.skymap.FramePose
import com.taldarix.nightfront.skymap.GridLayout
import com.taldarix.nightfront.skymap.LayoutResult
import com.taldarix.nightfront.skymap.PoseMath
import com.taldarix.nightfront.skymap.SkyObjectLookup
import com.taldarix.nightfront.ui.OffsetMessages
import kotlinx.coroutines.CoroutineScope
import java.time.LocalDate
import kotlin.coroutines.CoroutineContext

/**
 * Observable state of the open frame: the selected target, its pose, and the state driven off them.
 * Every committed pose is handed to a [SolveSettler].
 */
internal class Frame(scope: CoroutineScope, settleDelayMs: Long = 250, settleContext: CoroutineContext = Dispatchers.Main) {
    var name: String? by mutableStateOf(null)
        private set
    var label: String? by mutableStateOf(null)
        private set
    var position: FramePose? by mutableStateOf(null)
        private set
    /** The field of view drawn for this frame. */
    var frame: CatalogEntry.Bounds? by mutableStateOf(null)
    var model: ImagingOptics? by mutableStateOf(null)
    /** The catalog object for this frame, if any. */
    var obj: CatalogObject? by mutableStateOf(null)
    var detail: FrameComparison? by mutableStateOf(null)
    /** The name of the object the frame was last aimed at, or null. */
    var query: String? by mutableStateOf(null)

    var busy: Boolean by mutableStateOf(false)
    /** This target's catalog availability. */
    var mode: FrameTabState? by mutableStateOf(null)
    var count: Int by mutableStateOf(0)
    /** Set from the seed; while non-null the frame is locked. */
    var alias: String? by mutableStateOf(null)
        private set
    var pending: String? by mutableStateOf(null)
        private set

    var isSettling: Boolean by mutableStateOf(false)
        private set

    /** Replace the pending message and clear [isSettling]. */
    fun updatePending(message: String?) {
        pending = message
        isSettling = false
    }

    /** Replace the pending message; [isSettling] holds only when [settling] is set and there is a message. */
    fun updatePending(message: String?, settling: Boolean) {
        updatePending(message)
        // updatePending clears isSettling first. With settling set and a null message, it ends up
        // false.
        isSettling = settling && message != null
    }

    /** The action this frame was started from, or null. */
    var pendingAction: FrameSource? by mutableStateOf(null)

    var sizes: FramingRequest? by mutableStateOf(null)

    var directSet: Boolean by mutableStateOf(false)

    var tag: String by mutableStateOf("")

    /** Debounces the writes of committed poses. */
    val settler: SolveSettler = SolveSettler(scope, settleDelayMs, settleContext)
    /** The most recently pushed history anchor, or null. */
    var lastEntry: FramingAnchor? by mutableStateOf(null)
        private set

    private var historyIndex: Int = 0

    val history: FrameSession = FrameSession()

    /** Set from the seed; while non-null the frame counts as active. */
    var route: String? by mutableStateOf(null)
        private set

    var overridden: Boolean by mutableStateOf(false)

    /** True when the frame is locked or has a route. */
    val isActive: Boolean get() = isLocked || route != null

    /** The date carried from the seed, or null. */
    var date: LocalDate? by mutableStateOf(null)
        private set

    /** The frame plan spanning this target, or null. */
    var plan: CometFrame? by mutableStateOf(null)
        private set

    /** Why the last move was refused, or null. */
    var title: String? by mutableStateOf(null)
        private set

    /** This frame's offset from the plan, or null when there is no plan or no position. */
    val tailOffsetConfig: TailOffsetConfig? get() {
        // offsetTo itself may return null.
        val currentPlan = plan ?: return null
        val pos = position ?: return null
        return currentPlan.offsetTo(SkyPoint(pos.raDeg, pos.decDeg))
    }

    /**
     * A null mode counts as unlocked; any mode other than WRITABLE locks.
     */
    val isLocked: Boolean
        get() = alias != null || (mode != null && mode != FrameTabState.WRITABLE)

    /** Layout of this frame on the sky, or null when there is no position. */
    val sky: LayoutResult? by derivedStateOf { position?.let { FrameGeometry.layout(it, frame) } }

    /** The laid-out footprint, or null when the frame is not laid out. */
    val anchor: CatalogEntry.FieldFrame?
        get() = (sky as? LayoutResult.Laid)?.frame

    /**
     * Bind a target identity and seed the position when there is none yet. Changing the identity
     * clears the frame's derived state and cancels the pending write.
     */
    fun setSelection(frameId: String, frameLabel: String, seedCoord: RaDec) {
        val identityChanged = frameId != name
        if (identityChanged) {
            // clearAll leaves alias alone, so the lock from the previous target is dropped here.
            alias = null
            clearAll()
            settler.cancel()
        }
        name = frameId
        label = frameLabel
        updatePending(null)
        // This is true when there was no pose before this call. Only then is originalPosition
        // captured.
        val hadPosition = position == null
        // An existing pose is re-committed unchanged, so every call submits a write to the
        // settler.
        commit(position ?: FramePose(seedCoord.ra, seedCoord.dec, 0.0, GridLayout.defaultGrid))
        if (hadPosition) originalPosition = position
        // Re-selecting the same id with a pose already set pushes no history entry.
        if (identityChanged || hadPosition) {
            position?.let {
                pushEntry(it.toRaDec())
            }
        }
    }

    /** The pose at the moment this target was first seeded or restored, or null until then. */
    var originalPosition: FramePose? by mutableStateOf(null)
        private set

    /** True when there is both a live and an original pose and they differ in position, PA or grid. */
    val hasPositionChanged: Boolean get() {
        val pos = position ?: return false
        val orig = originalPosition ?: return false
        // The comparison uses exact Double equality, and highlightPanelId is not compared.
        return pos.raDeg != orig.raDeg || pos.decDeg != orig.decDeg || pos.paDeg != orig.paDeg || pos.grid != orig.grid
    }

    /** Lay out a fresh seed, clearing everything driven off the previous one. */
    fun applySeed(seed: FrameSeed) {
        // For the same id the pending write is not cancelled; the commit below submits a new one
        // anyway.
        if (seed.tabId != name) settler.cancel()
        name = seed.tabId
        label = seed.label
        alias = seed.viewOnlyReason
        updatePending(null)
        // clearAll wipes route, date, plan and pendingAction, so it must run before they are set
        // from the seed.
        clearAll()
        pendingAction = seed.subject
        route = seed.turnLockedReason
        date = seed.night
        plan = seed.comet
        commit(seed.pose)
        originalPosition = seed.pose
        pushEntry(seed.pose.toRaDec())
    }

    /** Re-pose the frame without clearing the target identity. */
    fun restoreSeed(seed: FrameSeed) {
        if (seed.tabId != name) return
        // This is compared before pendingAction is overwritten below. Otherwise it would always be
        // true.
        val sameSource = seed.subject == pendingAction
        alias = seed.viewOnlyReason
        pendingAction = seed.subject
        route = seed.turnLockedReason
        date = seed.night
        plan = seed.comet
        title = null
        sizes = null
        // Keep the current highlight when the seed brings none and comes from the same action.
        val before = if (sameSource) position?.highlightPanelId else null
        commit(
            if (seed.pose.highlightPanelId == null && before != null) seed.pose.copy(highlightPanelId = before)
            else seed.pose
        )
        // originalPosition includes any carried-over highlight, which hasPositionChanged ignores
        // anyway.
        originalPosition = position
    }

    /**
     * Refresh this frame to the same-id [seed]. When the user has moved the frame off its original
     * pose under the same plan and action, the frame keeps its offset from the plan and its PA;
     * otherwise it is re-posed through [restoreSeed].
     */
    fun syncSeed(seed: FrameSeed) {
        if (seed.tabId != name) return
        val oldPlan = plan
        val newPlan = seed.comet
        val pose = position
        // syncSeed keeps the user's offset only when every condition holds: a moved pose, a plan
        // before and after, and the same source action. Anything else re-poses from the seed.
        if (!(hasPositionChanged && oldPlan != null && newPlan != null && pose != null && seed.subject == pendingAction)) {
            restoreSeed(seed); return
        }
        // This returns without calling restoreSeed, so alias, route, date and title are left as
        // they were too.
        if (oldPlan.sameAs(newPlan)) return            // nothing plan-relevant changed — keep untouched
        // The offset must be read before restoreSeed, which replaces both plan and position.
        val off = oldPlan.offsetTo(SkyPoint(pose.raDeg, pose.decDeg))
        restoreSeed(seed)                              // pose is replaced next
        val pulled = position ?: return
        val head = newPlan.headAt(off)
        // Grid and highlight come from the seed pose, and PA from the user's pose. This commit
        // skips isAllowedMove. originalPosition stays at the seed pose, so hasPositionChanged
        // remains true when the head differs.
        commit(pulled.copy(raDeg = head.ra, decDeg = head.dec, paDeg = pose.paDeg))
    }

    /** Snap the frame to the plan head. No-op when there is no plan, no position yet, or the frame is locked. */
    fun tryLockToPlan(): Boolean {
        val plan = plan ?: return false
        if (position == null || isLocked) return false
        applyTransform { it.withPosition(RaDec(plan.head.raDeg, plan.head.decDeg)) }
        return true
    }

    /** Start the frame from [action], clearing the derived state. */
    fun startAction(action: FrameSource) {
        clearAll()
        pendingAction = action
        originalPosition = position
    }

    fun reset() = clearAll()

    /** Move the live pose to the given sky coordinate and PA. A no-op while active. */
    fun setCoordinates(raDeg: Double, decDeg: Double, paDeg: Double) {
        // isActive includes isLocked, so a route alone also blocks this.
        if (isActive) return
        applyTransform { it.copy(raDeg = raDeg, decDeg = decDeg, paDeg = paDeg) }
    }

    private fun clearAll() {
        pendingAction = null
        obj = null
        detail = null
        query = null
        busy = false
        route = null
        sizes = null
        directSet = false
        date = null
        plan = null
        title = null
    }

    /**
     * Release this frame unless its target id is still present in [openTargets].
     *
     * Clears the target identity and the per-frame derived state and sets a closed message as the
     * pending message. Returns true when the frame was released, false when the target is still open
     * (or was never open).
     */
    fun releaseUnless(openTargets: Set<String>): Boolean {
        // A frame with no name reports false.
        if (openTargets.contains(name ?: return false)) return false
        // The message is built from label before label is cleared below.
        updatePending(UiMessages.closedConfigMessage(label))
        name = null
        label = null
        frame = null
        mode = null
        model = null
        alias = null
        clearAll()
        settler.cancel()
        lastEntry = null
        // historyIndex is not reset, so anchor indices keep increasing across targets.
        history.reset()
        return true
    }

    /** Set the pose's grid layout. No-op when there is no position, or while locked or started from an action. */
    fun setAlignment(grid: GridLayout) {
        val pose = position ?: return
        // A grid change keeps RA and Dec, so it commits directly without plan validation.
        if (isLocked || pendingAction != null) return
        commit(pose.copy(grid = grid))
    }

    // ── Mode-dispatch faces ─────────────────────────────────────────────────────────

    /** Pan: shift the pose's position. No-op when there is no position or while locked. */
    fun moveBy(view: SkyView, deltaX: Double, deltaY: Double) = applyTransform { PoseMath.snapToOffset(it, view, deltaX, deltaY) }

    /**
     * Move the whole field by a screen delta. Returns true when the move was attempted, false when
     * there is no position or the frame is locked.
     */
    fun tryMoveBy(view: SkyView, deltaX: Double, deltaY: Double): Boolean {
        // True means attempted; the plan may still refuse the move, with title set.
        if (position == null || isLocked) return false
        applyTransform { PoseMath.snapToOffset(it, view, deltaX, deltaY) }
        return true
    }

    /**
     * Recentre the pose on the looked-up object and remember its name. No-op when there is no pose,
     * while locked or started from an action, or when the coordinates are out of range.
     */
    fun aimAt(looked: SkyObjectLookup.Result): Boolean {
        if (position == null || isLocked || pendingAction != null) return false
        val ra = looked.raDeg
        val dec = looked.decDeg
        // Both coordinates must be finite and dec within ±90°.
        if (!ra.isFinite() || !dec.isFinite() || dec !in -90.0..90.0) return false
        applyTransform { it.withPosition(RaDec(looked.raDeg, looked.decDeg)) }
        query = looked.displayName
        pushEntry(RaDec(looked.raDeg, looked.decDeg))
        return true
    }

    /** Step the pose on the grid. No-op when there is no position or while locked. */
    fun applyGesture(view: SkyView, stepX: Int, stepY: Int, snap: Boolean) = applyTransform {
        PoseMath.stepByCells(it, view, stepX, stepY, snap)
    }

    /** Rotate the pose by one step. No-op while active. */
    fun applyToggle(clockwise: Boolean, finePitch: Boolean) {
        if (isActive) return
        applyTransform { PoseMath.rotateStep(it, clockwise, finePitch) }
    }

    /**
     * Recompute the pose from the [grab] pose so that [grabWorld] follows [cursorWorld] in the
     * current view. No-op while active or when there is no position.
     */
    fun applyMotion(
        grab: FramePose,
        view: SkyView,
        grabWorld: ScreenPoint,
        cursorWorld: ScreenPoint,
        pushOnce: Boolean,
    ) {
        if (isActive) return
        if (position == null) return
        // This is computed from grab, not the live pose, so repeated motion events don't
        // accumulate. It commits without the plan check.
        commit(PoseMath.alignToPoints(grab, view, grabWorld, cursorWorld, pushOnce))
    }

    /** Parse a free-text angle into the pose's rotation, or return the refusal reason. An Angle
     * sets the PA and returns null. No-op returning null while active or when there is no position. */
    fun resolveSearch(line: String): String? {
        // Null means both "applied" and "ignored"; callers cannot tell these apart.
        if (isActive || position == null) return null
        return when (val parsed = AngleParser.parse(line)) {
            is AngleParser.ParseResult.Angle -> {
                applyTransform { PoseMath.setRotation(it, parsed.deg) }
                null
            }
            is AngleParser.ParseResult.Refused -> parsed.reason
        }
    }

    /** Drag mode at the given point; PAN when the frame is not laid out or has no position. */
    fun computeDragMode(view: SkyView, centerX: Double, centerY: Double): DragMode {
        val positionedFrame = anchor ?: return DragMode.PAN
        val pos = position ?: return DragMode.PAN
        return FrameGeometry.dragModeAt(
            view, positionedFrame, pos.toRaDec(), centerX, centerY,
            forcePan = isLocked, allowRotate = !isActive,
        )
    }
    // ── shared transform builder ────────────────────────────────────────────────────
    // Applies a pose transform unless there is no position, the frame is locked, or the plan
    // refuses the move.
    private fun applyTransform(op: (FramePose) -> FramePose) {
        val base = position ?: return
        if (isLocked) return
        val after = op(base)
        // A refused move leaves position untouched; only title records why.
        if (!isAllowedMove(base, after)) return
        commit(after)
    }

    /** Validate a candidate pose against the plan, storing the refusal message (or null) and
     * refusing the move when one exists. Accepts with no plan or no displacement. */
    private fun isAllowedMove(base: FramePose, after: FramePose): Boolean {
        val plan = plan ?: return true
        // Exact Double equality is used. Rotation or grid-only changes skip plan validation and
        // leave title as it was.
        if (after.raDeg == base.raDeg && after.decDeg == base.decDeg) return true
        val headOffset = plan.offsetTo(SkyPoint(after.raDeg, after.decDeg))
        // A null offset is passed through as nulls, and the rules decide what that means.
        val reason = TailOffsetRules.evaluatePlan(headOffset?.separationArcsec, headOffset?.angleFromTailDeg, frame)
        val message = OffsetMessages.validationMessage(reason)
        // title is overwritten on every displacing check and cleared when the move is accepted.
        title = message
        return message == null
    }

    /**
     * Every pose change passes through here, so the settler always sees the latest pose.
     */
    private fun commit(pose: FramePose) {
        position = pose
        settler.submit(SkyPoint(pose.raDeg, pose.decDeg))
    }

    private fun pushEntry(panCenter: RaDec) {
        // The index is pre-incremented, so the first anchor gets index 1.
        historyIndex++
        lastEntry = FramingAnchor(historyIndex, panCenter.ra, panCenter.dec)
    }
}
