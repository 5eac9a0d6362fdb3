/*
 * Writes framing changes made on the sky map back to a tab's config and its saved file. The helper
 * loads one target with fixed optics, saves the config to a temp file, seeds a Frame from the
 * target's booking and moves it to RA 84, Dec -5 with rotation 30. FramingService.moveFrame either
 * writes at once and answers Said, or answers Confirm with a pending write that applyWrite carries
 * out. The tests cover a plain move, a mosaic drag, and a move that resets accepted exposures.
 */
package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.app.FilterConfig
import com.taldarix.nightfront.app.OpticsConfig
import com.taldarix.nightfront.app.TargetConfig
import com.taldarix.nightfront.astro.CatalogEntry
import com.taldarix.nightfront.astro.ScreenPoint
import com.taldarix.nightfront.astro.SkyView
import com.taldarix.nightfront.model.FilterType
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.ScreenState
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class FrameWriteBackTest {
    private fun framed(scope: CoroutineScope, target: TargetConfig): Pair<ScreenState, Frame> {
        val tab = ScreenState(AnalysisState(scope), scope)
        tab.model.edit {
            it.copy(
                optics = OpticsConfig(focalLengthMm = 400.0, sensorWidthPx = 6000, sensorHeightPx = 4000, pixelSizeUm = 3.76),
                targets = listOf(target),
            )
        }
        tab.model.useCatalog(Regex("([A-Z]+) ?(\\d+)"))
        // Saving first gives the model a file. The tests later reload that file through a fresh
        // AnalysisState to check what reached disk.
        assertNull(tab.model.save(Files.createTempFile("config", ".json").toFile()))
        // Dispatchers.Unconfined starts the frame's coroutines right away in the calling thread.
        val frame = Frame(scope, 0, Dispatchers.Unconfined)
        frame.applySeed(FrameBuilder.buildFrame(tab, tab.model.bookings().single()))
        frame.setCoordinates(84.0, -5.0, 30.0)
        return tab to frame
    }

    @Test
    fun `a framed target moved and turned is written back to its config and saved`() = runBlocking<Unit> {
        val (tab, frame) = framed(this, TargetConfig(name = "M 42", raDeg = 83.82, decDeg = -5.39, targetId = "t1"))
        // assertIs fails unless the move was written without asking. said.note is shown if done is
        // false.
        val said = assertIs<FrameCommand.Said>(FramingService.moveFrame(tab, frame))
        assertTrue(said.done, said.note)
        val reread = AnalysisState(this)
        // A fresh state loads the saved file, and a null result means loading reported no error.
        assertNull(reread.loadFile(tab.model.file!!))
        // The in-memory target and the reloaded one must both carry the new RA, Dec and rotation.
        for (t in listOf(tab.model.targets.single(), reread.targets.single())) {
            assertEquals(84.0, t.raDeg!!, 1e-9)
            assertEquals(-5.0, t.decDeg!!, 1e-9)
            assertEquals(30.0, t.rotationAngleDeg, 1e-9)
        }
    }

    @Test
    fun `a framed mosaic dragged on the map is written back to its panels`() = runBlocking<Unit> {
        val tab = ScreenState(AnalysisState(this), this)
        tab.model.edit {
            it.copy(
                optics = OpticsConfig(focalLengthMm = 400.0, sensorWidthPx = 6000, sensorHeightPx = 4000, pixelSizeUm = 3.76),
                targets = listOf(
                    TargetConfig(name = "M 42 P1", raDeg = 82.53, decDeg = -5.39, targetId = "p1", mosaicName = "M42", panelLabel = "P1"),
                    TargetConfig(name = "M 42 P2", raDeg = 85.11, decDeg = -5.39, targetId = "p2", mosaicName = "M42", panelLabel = "P2"),
                ),
            )
        }
        tab.model.useCatalog(Regex("([A-Z]+) ?(\\d+)"))
        assertNull(tab.model.save(Files.createTempFile("config", ".json").toFile()))
        val frame = Frame(this, 0, Dispatchers.Unconfined)
        // The frame gets the sensor bounds from the optics before it is seeded.
        frame.frame = CatalogEntry.Bounds.ExposureScaleFactory.create(tab.model.optics!!)
        frame.applySeed(FrameBuilder.buildFrame(tab, tab.model.bookings().first()))
        // Seeding from the first panel's booking leaves a MosaicSource as the pending action.
        assertIs<FrameSource.MosaicSource>(frame.pendingAction)
        // A drag from the frame's centre moves the whole grid east by 50 px.
        val view = SkyView.create(83.82, -5.39, 20.0, 800.0, 600.0)
        val centre = view.project(frame.position!!.raDeg, frame.position!!.decDeg)!!
        val drag = DragAction.createDrag(frame, view, centre.x, centre.y)!!
        drag.applyDrag(frame, view, ScreenPoint(centre.x - 50.0, centre.y), false)
        // The RAs are taken after the drag but before the write, so the comparison below shows
        // that the write changed the config.
        val before = tab.model.targets.map { it.raDeg!! }

        // A mosaic move may ask for confirmation. Either branch ends in a Said, and the pending
        // write is applied when asked.
        val said = when (val done = FramingService.moveFrame(tab, frame)) {
            is FrameCommand.Said -> done
            is FrameCommand.Confirm -> FramingService.applyWrite(tab, frame, done.pending)
        }
        assertTrue(said.done, said.note)
        val reread = AnalysisState(this)
        assertNull(reread.loadFile(tab.model.file!!))
        for (targets in listOf(tab.model.targets, reread.targets)) {
            // Every panel's RA must differ by more than 0.5 degrees from its value before the
            // write, both in memory and in the reloaded file.
            targets.zip(before).forEach { (t, ra) -> assertTrue(kotlin.math.abs(t.raDeg!! - ra) > 0.5, "${t.name} at ${t.raDeg}") }
        }
    }

    @Test
    fun `a move that resets accepted time waits for confirmation`() = runBlocking<Unit> {
        // An L filter with 300 s exposures and accepted = 4 makes the move one that resets
        // accepted time.
        val accepted = FilterConfig(type = FilterType("L"), exposureSeconds = 300, accepted = 4)
        val (tab, frame) = framed(this, TargetConfig(name = "M 42", raDeg = 83.82, decDeg = -5.39, targetId = "t1", filters = listOf(accepted)))
        val confirm = assertIs<FrameCommand.Confirm>(FramingService.moveFrame(tab, frame))
        // Until the move is confirmed, the config keeps the old RA of 83.82.
        assertEquals(83.82, tab.model.targets.single().raDeg!!, 1e-9)
        assertTrue(FramingService.applyWrite(tab, frame, confirm.pending).done)
        val t = tab.model.targets.single()
        assertEquals(84.0, t.raDeg!!, 1e-9)
        // Once the confirmed write is applied, the target sits at RA 84.0 and its accepted count
        // is reset to 0.
        assertEquals(0, t.filters.single().accepted)
    }
}
