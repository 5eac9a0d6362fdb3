package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.astro.CatalogEntry
import com.taldarix.nightfront.astro.SkyView
import com.taldarix.nightfront.discovery.Candidate
import com.taldarix.nightfront.discovery.CatalogFilter
import com.taldarix.nightfront.discovery.CatalogObject
import com.taldarix.nightfront.discovery.DiscoveryRegion
import com.taldarix.nightfront.discovery.FramingPlanner
import com.taldarix.nightfront.ui.BookingForm
import com.taldarix.nightfront.ui.ReservationPlanner
import com.taldarix.nightfront.ui.ScreenState
import com.taldarix.nightfront.mosaic.Workspace
import com.taldarix.nightfront.skymap.FieldOfView
import com.taldarix.nightfront.skymap.ObservingPlan
import com.taldarix.nightfront.skymap.PlanEntry

/**
 * Turns a chosen target into a positioned frame request. Each entry point resolves a [FrameSeed]
 * through [FrameBuilder], then hands it to the session's engine to apply once the frame is ready.
 */
class ReservationActions(
    private val session: Workspace,
    private val environment: ScreenState,
) {

    /** Positions the frame on [entry] at the date resolved from the engine's history. */
    fun scheduleHere(entry: BookingForm) {
        applyRequest(FrameBuilder.buildFrame(environment, entry, session.engine.history.dateOrResolve(environment.model.location)))
    }

    /** Positions the frame on [entry] without a date. */
    fun scheduleTarget(entry: BookingForm) {
        applyRequest(FrameBuilder.buildFrameFor(environment, entry))
    }

    /** Positions the frame on [candidate]'s object with its framing. */
    fun scheduleObservation(candidate: Candidate) {
        applyRequest(buildObservationRequest(candidate))
    }

    /**
     * The frame takes its extent from the candidate's own framing, so the panel grid matches what
     * was planned for it.
     */
    private fun buildObservationRequest(candidate: Candidate): FrameSeed = FrameBuilder.buildFrameAt(
        environment,
        candidate.obj.raDeg,
        candidate.obj.decDeg,
        candidate.framing.extent.columns,
        candidate.framing.extent.rows,
        name = candidate.obj.displayName,
    )

    /**
     * Positions on [candidate] within [plan]. Once the frame is ready, the plan and the matching
     * entry become the gallery and selection, and the position is shown.
     */
    fun scheduleOnMap(plan: ObservingPlan, candidate: Candidate) {
        val request = buildObservationRequest(candidate)
        // The entry is matched by object first, then by identity with the candidate; match may
        // still be null, and that null is passed on as the selection.
        val match = plan.findEntry(candidate.obj)
            ?: plan.entries.firstOrNull { it.entry === candidate }
        // This callback runs only once the frame is ready, so the gallery and selection change
        // together with the position shown.
        session.engine.requestFrame(request.frameKey) {
            session.engine.setGalleryAndSelection(plan, match)
            session.engine.showPosition(request)
        }
        session.startBusy()
    }

    /**
     * Steps prev/next from the selected entry within the active gallery, reusing [scheduleOnMap].
     * False when there is nowhere to step to.
     */
    fun scheduleNext(forward: Boolean): Boolean {
        // Both the gallery and the neighbour come from one lookup, so the step acts on exactly
        // what canScheduleNext reported.
        val (gallery, neighbor) = findNextPair(forward) ?: return false
        scheduleOnMap(gallery, neighbor.entry)
        return true
    }

    /** Whether a prev/next step would have somewhere to go; the same lookup [scheduleNext] acts on. */
    fun canScheduleNext(forward: Boolean): Boolean = findNextPair(forward) != null

    /**
     * The active gallery and the entry prev/next would step to, or null when there is no gallery,
     * it is not current for this screen, or the step runs off the end.
     */
    private fun findNextPair(forward: Boolean): Pair<ObservingPlan, PlanEntry>? {
        val engine = session.engine
        val gallery = engine.currentGallery ?: return null
        // A gallery that is not current for this screen gives no step, even when it has a
        // neighbour.
        if (!engine.isCurrentEntry(environment.sessionId)) return null
        val neighbor = gallery.neighbor(engine.selectedEntry, forward) ?: return null
        return gallery to neighbor
    }

    /** Publishes a catalog query. */
    fun applyCatalogFilter(filters: Set<CatalogFilter>, names: Set<String>, region: DiscoveryRegion?) {
        environment.notifier.recordPlan(filters, names, region)
    }

    /** Publishes the view model's filters, with the sky view's region only while refreshing. */
    internal fun applyFilterState(viewModel: SkyViewModel, skyView: SkyView?) {
        val filters = viewModel.state.types
        val names = viewModel.state.catalogs
        // A region is sent only while refreshing with a sky view present; in every other case the
        // region is null.
        val region = if (viewModel.isRefreshing && skyView != null) {
            FieldOfView.target(skyView)
        } else {
            null
        }
        applyCatalogFilter(filters, names, region)
    }

    // region Targets

    private fun applyRequest(request: FrameSeed) {
        session.engine.requestFrame(request.frameKey) { session.engine.showPosition(request) }
        session.startBusy()
    }

    /**
     * Builds the request for [catalogObject]. If it is an entry of [activePlan] (when that plan is
     * this session's) the frame uses the entry's framing; otherwise the extent is planned from the
     * camera at [focal] length, falling back to a single panel.
     */
    internal fun buildObjectRequest(
        catalogObject: CatalogObject,
        focal: Int,
        activePlan: ObservingPlan?,
    ): FrameSeed {
        // A plan counts only when its name equals this session's id; any other plan falls through
        // to camera planning.
        val plan = activePlan?.takeIf { it.name == environment.sessionId }
        val match = plan?.findEntry(catalogObject)
        if (match != null) {
            val f = match.entry.framing.extent
            return FrameBuilder.buildFrameAt(environment, catalogObject.raDeg, catalogObject.decDeg, f.columns, f.rows, name = catalogObject.displayName)
        }
        val cam = environment.model.optics
        // With no camera, or a scale that is not usable, extent stays null and the frame falls
        // back to 1 column by 1 row.
        val extent = if (cam != null && CatalogEntry.Bounds.ExposureScaleFactory.create(cam).isUsable) {
            // A zero or negative focal length is raised to 1 before planning, so 0 becomes 1.
            FramingPlanner.plan(cam, catalogObject.majorAxisArcmin, catalogObject.minorAxisArcmin, focal.coerceAtLeast(1)).extent
        } else {
            null
        }
        return FrameBuilder.buildFrameAt(
            environment,
            catalogObject.raDeg, catalogObject.decDeg, extent?.columns ?: 1, extent?.rows ?: 1,
            name = catalogObject.displayName,
        )
    }

    /** Positions on a catalog [catalogObject] and shows its detail once rendered. */
    fun scheduleObject(
        catalogObject: CatalogObject,
        focal: Int,
        activePlan: ObservingPlan?,
    ) {
        val request = buildObjectRequest(catalogObject, focal, activePlan)
        session.engine.requestFrame(request.frameKey) { applyObject(request, catalogObject, activePlan) }
        session.startBusy()
    }

    /**
     * Shows [request] for [catalogObject] and selects its entry in [activePlan] when that plan is
     * this session's.
     */
    private fun applyObject(request: FrameSeed, catalogObject: CatalogObject, activePlan: ObservingPlan?) {
        session.engine.showPosition(request, isObject = true)
        session.engine.browser.setObject(catalogObject)
        // This repeats the session check from buildObjectRequest, so the entry is selected only
        // when the frame used that entry's framing.
        val plan = activePlan?.takeIf { it.name == environment.sessionId }
        val match = plan?.findEntry(catalogObject)
        if (match != null) {
            session.engine.selectEntry(match)
        }
    }

    /**
     * Selects [catalogObject] from a list or the map. When the browser already shows the same
     * object for this session with nothing pending, it is only marked; otherwise it repositions,
     * shows its detail and then marks it.
     */
    fun selectObject(
        catalogObject: CatalogObject,
        focal: Int,
        activePlan: ObservingPlan?,
    ) {
        // This selection model is captured before the request, and the callback marks this same
        // instance.
        val selection = session.engine.browser
        // Same session, nothing pending and the same target only re-marks the object, with no new
        // frame and no busy state.
        if (selection.name == environment.sessionId && selection.pendingAction == null && isSameTarget(selection.obj, catalogObject)) {
            markObject(selection, catalogObject)
            return
        }
        val request = buildObjectRequest(catalogObject, focal, activePlan)
        session.engine.requestFrame(request.frameKey) {
            applyObject(request, catalogObject, activePlan)
            markObject(selection, catalogObject)
        }
        session.startBusy()
    }

    /** Tags [selection] with the object's name and flags it. */
    private fun markObject(selection: SelectionModel, catalogObject: CatalogObject) {
        selection.setTag(catalogObject.displayName)
        selection.setFlagged(true)
    }

    /**
     * Opens a saved reservation: resolves its target, builds the request for the target on the
     * reservation's date, then shows it with the reservation attached. Returns an error message
     * when the reservation or its target is missing, null once launched.
     */
    fun rescheduleReservation(reservationId: String): String? {
        val env = environment
        val cfg = env.model
        // A null reservation list counts as the reservation being missing.
        val reservation = cfg.reservations?.firstOrNull { it.id == reservationId }
            ?: return "The reservation is no longer in this config."
        // The host target is matched on its contact field against the reservation's targetId.
        val entry = cfg.bookings().firstOrNull { it.contact == reservation.targetId }
            ?: return "its host target is not on the list"
        val epoch = ReservationPlanner.parseEpochSeconds(reservation.windowStartUtc)
        // When the window start does not parse, date is null and the frame is built without a
        // date.
        val date = epoch?.let(cfg::dateOf)
        val request = FrameBuilder.buildFrame(env, entry, date)

        // A non-blank planet name wins; otherwise the target's name labels the detail.
        val label = listOfNotNull(
            reservation.planetName?.takeIf(String::isNotBlank),
            entry.name,
        ).first()

        session.engine.requestFrame(request.frameKey) {
            session.engine.showPosition(request)
            session.engine.browser.setDetail(FrameComparison(reservationId, label))
            // Align the engine's clock to the reservation's own date when it is known.
            if (date != null) session.engine.history.setUnlessDefault(date, cfg.location)
        }
        session.startBusy()
        // Null means the request was queued; showing the frame happens later in the callback.
        return null
    }

    // endregion
}
