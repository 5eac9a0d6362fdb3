package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.astro.FieldGeometry.GeometryBounds
import com.taldarix.nightfront.model.ChannelPalette
import com.taldarix.nightfront.model.FilterRole
import com.taldarix.nightfront.skymap.FrameGeometry
import com.taldarix.nightfront.skymap.FramePose
import com.taldarix.nightfront.skymap.GridLayout
import com.taldarix.nightfront.skymap.SkyUtil
import com.taldarix.nightfront.skymap.ViewBand
import com.taldarix.nightfront.ui.BookingForm
import com.taldarix.nightfront.ui.FilterState
import com.taldarix.nightfront.ui.ScreenState
import java.time.LocalDate

/** Builds the [FrameSeed] a sky-window frame opens with, from a tab and its bookings. */
object FrameBuilder {

    /** Narrowband when any of [b]'s events uses a narrowband filter. A filter is resolved
     *  by the tab's [filters] first, then by the palette's channel names. */
    fun resolveBand(b: BookingForm, filters: List<FilterState>): ViewBand {
        // With duplicate filter names the last one wins; a tab filter's role overrides the palette
        // channel of the same name.
        val roleByName = filters.associate { it.name to it.filter }
        val narrow = b.events.any { ev ->
            val role = roleByName[ev.filter] ?: ChannelPalette.channelsByName[ev.filter]
            role == FilterRole.NARROWBAND
        }
        return if (narrow) ViewBand.NARROWBAND else ViewBand.BROADBAND
    }

    /** Seeds the frame of [b] on [tab]. A booking that belongs to a grid opens that
     *  grid's frame when the tab holds it. A moving target is placed by its comet model
     *  on [date] (or the resolved observing night), else by its orbit solve. */
    fun buildFrame(tab: ScreenState, b: BookingForm, date: LocalDate? = null): FrameSeed {
        // A grid frame is preferred; when the tab holds no bookings or reference for that grid,
        // this falls through to a single-booking frame.
        if (b.checkOut != null) {
            buildFrameByName(tab, b.checkOut, b)?.let { return it }
        }
        val model = tab.model
        val m = b.motion
        // One night per frame: the comet model and the orbit solve both use it.
        val night = m?.let { date ?: ObservingDate.resolveDate(model.location) }
        val comet = night?.let {
            CometFrameFactory.build(b, it, model.location, model.frameSource)
        }
        // The comet head at the booking's tail offset comes first. The orbit solve is the
        // fallback, and `night` is non-null there because `m` is.
        val at = comet?.headAt(b.tailOffset)
            ?: m?.let { TargetScheduler.solveFrame(it, night!!, model.location, model.frameSource) }
        val pose = FramePose(
            at?.raDeg ?: b.booking.raDeg,
            at?.decDeg ?: b.booking.decDeg,
            paDeg = b.rate,
            grid = GridLayout.defaultGrid,
        )
        val dims = model.optics?.let { GeometryBounds.fromOptics(it) }
        val extentOf = FrameGeometry.extentOf(pose, dims)
        val comet2 = m?.kind == "comet"
        // A note from `viewOnlyNote` wins. A comet whose model could not be built on this night is
        // view only too, even though comets are otherwise movable.
        val reason = viewOnlyNote(b) ?: if (comet2 && comet == null)
            "Its orbit cannot be placed on this night, so its frame is view only." else null
        return FrameSeed(
            tabId = tab.sessionId,
            tabName = TabTitles.titleOf(tab),
            pose = pose,
            viewOnlyReason = reason,
            band = resolveBand(b, model.filters),
            aimFieldDeg = extentOf?.let { maxOf(it.first, it.second) },
            subject = if (b.checkOut == null) FrameSource.TargetSource(b.contact, b.name) else null,
            label = "\"${b.name}\"",
            night = night,
            comet = comet,
        )
    }

    /** Seeds the frame of the grid [name] from the tab's reference for it, shared by all
     *  its bookings. When [focus] is one of them, its panel is named on the grid.
     *  Null when no booking or no reference carries that name. */
    fun buildFrameByName(tab: ScreenState, name: String, focus: BookingForm? = null): FrameSeed? {
        val m = tab.model
        val bookings = m.bookings.filter { it.checkOut == name }
        if (bookings.isEmpty()) return null
        val ref = m.referenceFor(name) ?: return null
        // Matching is by identity, so an equal but distinct form names no panel.
        val panelIndex = focus?.let { f -> bookings.indexOfFirst { it === f }.takeIf { it >= 0 } }
        val fit = ref.fit
        val steps = ref.steps
        val grid: Pair<GridLayout, Int?> = when {
            fit != null -> GridLayout.Camera(fit.columns, fit.rows, fit.overlap) to
                panelIndex?.let { fit.ninaIdOfPanel[it] }
            steps != null -> GridLayout.Steps(steps.columns, steps.rows, steps.stepXDeg, steps.stepYDeg) to
                panelIndex?.let { steps.ninaIdOfPanel[it] }
            else -> GridLayout.Steps(1, 1, null, null) to null
        }
        val (layout, ninaId) = grid
        val pose = FramePose(ref.center.ra, ref.center.dec, ref.positionAngleDeg, layout, ninaId)
        val dims = m.optics?.let { GeometryBounds.fromOptics(it) }
        // Without an extent from the optics, a step grid spans its steps.
        val extentOf = FrameGeometry.extentOf(pose, dims)
            ?: (layout as? GridLayout.Steps)?.let {
                (it.stepXDeg ?: 0.0) * it.columns to (it.stepYDeg ?: 0.0) * it.rows
            }
        // The first booking stands for the whole grid in its subject and label, with its email
        // preferred over its name.
        val representative = bookings.first()
        // One view-only booking makes the whole grid view only.
        val reason = bookings.firstNotNullOfOrNull { viewOnlyNote(it) }
        // The grid is narrowband when any of its bookings is.
        val band = if (bookings.any { resolveBand(it, m.filters) == ViewBand.NARROWBAND })
            ViewBand.NARROWBAND else ViewBand.BROADBAND
        // A zero extent, such as a step grid without step sizes, gives no aim field. Turning is
        // locked whenever the reference has no fit.
        return FrameSeed(
            tabId = tab.sessionId,
            tabName = TabTitles.titleOf(tab),
            pose = pose,
            viewOnlyReason = reason,
            band = band,
            aimFieldDeg = extentOf?.let { maxOf(it.first, it.second) }?.takeIf { it > 0 },
            subject = FrameSource.MosaicSource(name, representative.email ?: representative.name),
            turnLockedReason = if (fit == null) UiMessages.noNinaGridMessage(ref.notExactReason) else null,
            label = "\"${representative.email ?: representative.name}\"",
        )
    }

    /** A booking's frame: the frame of its grid when the tab holds one by that name,
     *  else its own single-booking frame. */
    fun buildFrameFor(tab: ScreenState, b: BookingForm): FrameSeed =
        b.checkOut?.let { buildFrameByName(tab, it) } ?: buildFrame(tab, b)

    /** An ad-hoc frame at [ra]/[dec] with a [columns] × [rows] sampling grid spaced by
     *  [spacingDeg], labelled with [name] when one is given. */
    fun buildFrameAt(tab: ScreenState, ra: Double, dec: Double, columns: Int, rows: Int,
                     spacingDeg: Double = 0.2, name: String? = null): FrameSeed {
        val layout = SkyUtil.createSampler(columns, rows, spacingDeg)
        // The label is always replaced, so a null name leaves the frame unlabelled.
        return buildFrameFromPose(tab, FramePose(ra, dec, 0.0, layout))
            .copy(label = name?.let { "\"$it\"" })
    }

    /** A frame for [pose] alone, sized by the tab's optics when it has any. */
    fun buildFrameFromPose(tab: ScreenState, pose: FramePose): FrameSeed {
        val dims = tab.model.optics?.let { GeometryBounds.fromOptics(it) }
        val extentOf = FrameGeometry.extentOf(pose, dims)
        return FrameSeed(
            tabId = tab.sessionId,
            tabName = TabTitles.titleOf(tab),
            pose = pose,
            aimFieldDeg = extentOf?.let { maxOf(it.first, it.second) },
        )
    }

    /** Why [b]'s frame is view only, or null when it may be moved: completed bookings
     *  and moving targets other than comets are view only. */
    fun viewOnlyNote(b: BookingForm): String? = when {
        // Completion is checked before motion, so a completed moving target gets the completed
        // note.
        b.hasRoomCode -> "Completed: view only. Clear its completion on the Targets page to move it."
        b.motion == null -> null
        b.motion?.kind == "comet" -> null
        b.motion?.kind == "asteroid" ->
            "An asteroid's frame follows its orbit, so it is view only; set its rotation on its card."
        else -> "Its frame follows its orbit, so it is view only; set its rotation on its card."
    }
}
