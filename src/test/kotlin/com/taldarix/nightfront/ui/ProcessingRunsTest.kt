/*
 * Runs BlinkReviewer's Stack, Calibrate and Build masters actions against a temporary rig whose
 * PixInsight path names no file, then checks the script each run writes into the working folder
 * and the "There is no file at" failure it reports. It also moves a project master into the rig's
 * calibration library. Every run goes through withoutPixInsight, which swaps user.home and sets
 * the PixInsight path and working folder before the body and clears them afterward. Each reviewer
 * is built inside coroutineScope, so the scope returns only after the work it launched has
 * finished and the assertions see the final state.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.FileLocation
import com.taldarix.nightfront.processing.FrameHeader
import com.taldarix.nightfront.processing.FrameKind
import com.taldarix.nightfront.processing.ImageFormat
import com.taldarix.nightfront.processing.ProcessingIndex
import com.taldarix.nightfront.processing.ProjectFolder
import com.taldarix.nightfront.processing.ProjectMatcher
import com.taldarix.nightfront.processing.ResolvedMaster
import com.taldarix.nightfront.processing.RigFolder
import com.taldarix.nightfront.processing.RigIndexStore
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class ProcessingRunsTest {
    /**
     * A temporary folder is made when the class is instantiated; the rig "Rig" and its project
     * folder "M31" are created under it on disk.
     */
    private val root: Path = Files.createTempDirectory("rigs")
    private val rig = RigView(RigFolder(Files.createDirectories(root.resolve("Rig")), "Rig"), ProcessingIndex(), null, null)
    private val folder = ProjectFolder(rig.folder, Files.createDirectories(rig.folder.path.resolve("M31")), "M31")

    /**
     * The fourth argument is true for every kind except LIGHT. Start times are 22:00 UTC plus
     * minute minutes, so frames 0, 1 and 2 start at 22:00, 22:01 and 22:02.
     */
    private fun header(path: Path, kind: FrameKind, minute: Long) = FrameHeader(path, ImageFormat.FITS, kind, kind != FrameKind.LIGHT,
        "Ha", 300.0, 100, 50, null, null, -10.0, -10.0, null, null, Instant.parse("2026-01-01T22:00:00Z").plusSeconds(60 * minute),
        1, 1, "M31", "Cam", null)

    /**
     * The view carries the given lights, no masters or associations, and zero online-only and
     * failed counts.
     */
    private fun project(lights: List<FrameHeader>) = ProjectView(rig, folder,
        ProjectMatcher.ProjectMatch(folder, "M31", ProjectMatcher.MatchKind.OBJECT, emptyList()), "M31", lights,
        localMasters = emptyList(), associations = emptyList(), onlineOnly = 0, failed = 0)

    /** Runs [body] with a PixInsight path that names no file and a fresh home and working folder ([body]'s argument). */
    private fun withoutPixInsight(body: suspend CoroutineScope.(Path) -> Unit) = runBlocking {
        val home = System.getProperty("user.home")
        System.setProperty("user.home", Files.createTempDirectory("home").toString())
        val work = Files.createTempDirectory("work")
        try {
            // The executable's path lies under root, where nothing named PixInsight is ever
            // created, so every run fails to find it.
            ProcessingSettingsStore.setPixInsightPath(root.resolve("PixInsight").resolve("PixInsight.exe").toString())
            ProcessingSettingsStore.setWorkingFolder(work.toString())
            body(work)
        } finally {
            // Settings are cleared before user.home is restored, so the clearing writes to the
            // temporary home rather than the real one.
            ProcessingSettingsStore.setPixInsightPath(null)
            ProcessingSettingsStore.setWorkingFolder(null)
            System.setProperty("user.home", home)
        }
    }

    @Test
    fun `Stack plans the project's lights, writes the PixInsight script and reports an executable that is not there`() = withoutPixInsight { work ->
        val lights = (0L..2L).map { header(folder.path.resolve("Originals/L$it.fits"), FrameKind.LIGHT, it) }
        var status = ""
        val session = coroutineScope {
            // The first callback receives status text; stack is given the project, an empty list
            // and null.
            BlinkReviewer(this, { status = it }, {}, {}, {}, {}, { null }, {}).stack(project(lights), emptyList(), null)
        }
        val files = Files.walk(work).use { it.toList() }
        // register.js must list the first light by file name.
        assertTrue(files.any { it.name == "register.js" && it.readText().contains("L0.fits") })
        val result = files.single { it.name == "result.json" }.readText()
        assertTrue(result.contains("There is no file at"), result)
        assertTrue(session.lines.any { it.startsWith("\u2717") && "There is no file at" in it })
        assertNotNull(session.logFile).let { assertTrue(it.readText().startsWith("# M31 \u2014 stacking log")) }
        // The three lights share filter, exposure and settings, so they plan as one master; none
        // is made because PixInsight is missing, giving "0 of 1".
        assertEquals("PixInsight stacked 0 of 1 master(s) of M31 into ${folder.path.resolve("Stacked")}.", status)
    }

    @Test
    fun `Calibrate matches the project's dark to its lights, writes the PixInsight script and reports an executable that is not there`() = withoutPixInsight { work ->
        val lights = (0L..1L).map { header(folder.path.resolve("Originals/L$it.xisf"), FrameKind.LIGHT, it) }
        // The dark is a real file under Calibration whose content is just the text "dark".
        val dark = master("dark.xisf", "dark")
        val session = coroutineScope {
            val project = project(lights).copy(localMasters = listOf(dark))
            BlinkReviewer(this, {}, {}, {}, {}, {}, { null }, {}).run {
                // No flat fits: the group is calibrated anyway, with the dark alone.
                anywayGroups = calibrationPlan(project).second.map { it.group.key }.toSet()
                calibrate(project)
            }
        }
        val script = Files.walk(work).use { it.toList() }.single { it.name == "calibrate.js" }.readText()
        // Both the last light and the dark must appear in calibrate.js.
        assertTrue("L1.xisf" in script && "dark.xisf" in script, script)
        assertTrue(session.reason.orEmpty().startsWith("There is no file at"), session.reason)
    }

    /** A FITS file of one pixel whose header holds [cards]. */
    private fun fits(path: Path, vararg cards: String) {
        // Each card is padded to 80 characters and the header to a multiple of 2880. With 14
        // cards, for example, that is 1120 characters, and (1120 + 2879) / 2880 * 2880 = 2880.
        val header = (listOf("SIMPLE  = T", "BITPIX  = 16", "NAXIS   = 2", "NAXIS1  = 1", "NAXIS2  = 1") + cards + "END")
            .joinToString("") { it.padEnd(80) }.let { it.padEnd((it.length + 2879) / 2880 * 2880) }
        Files.createDirectories(path.parent)
        // One 2880-byte block of zeros follows as the data.
        Files.write(path, header.toByteArray() + ByteArray(2880))
    }

    @Test
    fun `Build masters groups the project's dark subs into one master for the library and reports an executable that is not there`() = withoutPixInsight { work ->
        for (i in 0..2) fits(folder.path.resolve("Calibration/D$i.fits"), "IMAGETYP= 'Dark Frame'", "EXPTIME = 300.0", "GAIN    = 100",
            "OFFSET  = 50", "CCD-TEMP= -10.0", "XBINNING= 1", "YBINNING= 1", "DATE-OBS= '2026-01-0${i + 1}T10:00:00'")
        val session = coroutineScope {
            BlinkReviewer(this, {}, {}, {}, {}, {}, { null }, {}).buildMasters(project(emptyList()))
        }
        val script = Files.walk(work).use { it.toList() }.single { it.name == "build-masters.js" }.readText()
        // Backslashes are turned into slashes so the library path also matches on Windows.
        assertTrue("D2.fits" in script && "Calibration Library/Darks/" in script.replace('\\', '/'), script)
        assertTrue(session.reason.orEmpty().startsWith("There is no file at"), session.reason)
    }

    /**
     * Writes bytes into the project's Calibration folder and wraps the file as a PROJECT_LOCAL
     * dark master whose header comes from header(path, DARK, 0).
     */
    private fun master(name: String, bytes: String): ResolvedMaster {
        val path = Files.createDirectories(folder.path.resolve("Calibration")).resolve(name)
        Files.writeString(path, bytes)
        return ResolvedMaster(header(path, FrameKind.DARK, 0), FileLocation.PROJECT_LOCAL, 100, 50, null, -10, 300.0, "1x1", null, null, emptyMap())
    }

    /**
     * The reviewer's second callback receives errors; null means the move succeeded.
     */
    private suspend fun moveToLibrary(master: ResolvedMaster): String? {
        var error: String? = null
        coroutineScope { BlinkReviewer(this, {}, { error = it }, {}, {}, {}, { null }, {}).moveToLibrary(rig, master) }
        return error
    }

    @Test
    fun `a project master moves into the library under a free name and keeps its key as an annotation`() = runBlocking {
        val darks = Files.createDirectories(rig.folder.path.resolve("Calibration Library/Darks"))
        Files.writeString(darks.resolve("dark.fits"), "another dark")
        // A different file already holds dark.fits in the library, so the move must choose another
        // name.
        assertEquals(null, moveToLibrary(master("dark.fits", "this dark")))
        assertEquals("this dark", darks.resolve("dark 2.fits").readText())
        // The rig index keeps the master's annotation under its library-relative path, with the
        // 300-second exposure carried over.
        assertEquals(300.0, RigIndexStore.load(rig.folder).index.masterAnnotations["Calibration Library/Darks/dark 2.fits"]?.exposureSec)
    }

    @Test
    fun `a master already in the library byte for byte is refused and stays in the project`() = runBlocking {
        val darks = Files.createDirectories(rig.folder.path.resolve("Calibration Library/Darks"))
        Files.writeString(darks.resolve("dark.fits"), "same dark")
        val error = moveToLibrary(master("dark.fits", "same dark"))
        assertEquals("Move to library failed: dark.fits is already in the library (identical file) \u2014 use Remove duplicate on this one", error)
        // The refused master is still in the project's Calibration folder.
        assertTrue(Files.exists(folder.path.resolve("Calibration/dark.fits")))
    }
}
