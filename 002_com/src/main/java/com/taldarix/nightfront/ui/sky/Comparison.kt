package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.astro.RaDec as SkyCoordinate
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.BookingForm
import com.taldarix.nightfront.ui.ScreenState
import com.taldarix.nightfront.mosaic.Workspace

/** Sky-map state: the bookings shown, the analysis field of view, the selected
 *  target/mosaic [filter] and the scheduler placement used for the markers. */
class Comparison(
    val items: List<BookingForm>,
    /** Horizontal and vertical field of view from the analysis. */
    val originX: Double,
    val originY: Double,
    /** The target/mosaic being compared; null when none is selected. */
    private val filter: FrameSource?,
    /** The scheduler placement; null when there is none. */
    val styles: TargetScheduler?,
    /** Called with the clicked booking. */
    val onClick: (BookingForm) -> Unit,
) {
    /**
     * A target filter matches only bookings with no checkOut whose contact is the target id; a
     * mosaic filter matches bookings whose checkOut equals the mosaic id.
     */
    fun matches(form: BookingForm): Boolean = when (val f = filter) {
        is FrameSource.TargetSource -> form.checkOut == null && form.contact == f.targetId
        is FrameSource.MosaicSource -> form.checkOut == f.mosaicId
        // With nothing selected, no booking is highlighted.
        null -> false
    }

    /** A booking's scheduled placement; null when there is no scheduler or no placement. */
    fun styleFor(form: BookingForm): TargetScheduler.TargetPosition? = styles?.positionOf(form)

    /** Marker position: the scheduled placement when available, else the booking's own coordinates. */
    fun offsetFor(form: BookingForm): SkyCoordinate =
        styleFor(form)?.let { SkyCoordinate(it.ra, it.dec) }
            ?: SkyCoordinate(form.booking.raDeg, form.booking.decDeg)

    /** Anchor point: the placement's frame center when available, else [offsetFor]. */
    fun anchorFor(form: BookingForm): SkyCoordinate =
        styleFor(form)?.let { SkyCoordinate(it.frameRa, it.frameDec) }
            ?: offsetFor(form)

    companion object {
        /**
         * [tab]'s bookings on the map on the night [sky] shows, highlighting the one its browser
         * shows; a tap on one shows its target in [tab] ([TargetResolver]), or says why not.
         */
        fun forTab(workspace: Workspace, sky: BandSwitchState, tab: ScreenState): Comparison? {
            val model = tab.model
            val browser = sky.browser
            val scheduler = TargetScheduler(sky.view.dateOrResolve(model.location), model.location, model.twilight)
            return create(model, browser.pendingAction.takeIf { browser.name == tab.sessionId }, scheduler) { form ->
                browser.show(tab.sessionId, form.checkOut?.let { FrameSource.MosaicSource(it, form.name) } ?: FrameSource.TargetSource(form.contact, form.name))
                sky.map.bookingNote = TargetResolver.applyTarget(workspace, browser)
            }
        }

        /** Null while the analysis has no field of view. */
        fun create(
            analysis: AnalysisState,
            filter: FrameSource?,
            styles: TargetScheduler?,
            onClick: (BookingForm) -> Unit,
        ): Comparison? {
            // Without a field of view there is no sky map, so callers get null rather than a map
            // with zero extents.
            val fov = analysis.fieldOfView ?: return null
            return Comparison(
                items = analysis.bookings(),
                originX = fov.horizontalFov,
                originY = fov.verticalFov,
                filter = filter,
                styles = styles,
                onClick = onClick,
            )
        }
    }
}
