/*
 * Covers three paths through a session tab's model: saving a config and loading it into another
 * tab, listing frames for processing, and resolving targets by coordinates or through SIMBAD. The
 * first test points user.home at a temp directory so the preferences store starts with no recent
 * files, then restores the old value in finally. Target resolution runs twice on the same tab
 * against LocalHttp, first with a failing server and then with a good one, so the tab goes from
 * partly resolved to fully resolved.
 */
package com.taldarix.nightfront.mosaic

import com.taldarix.nightfront.app.AppPreferencesStore
import com.taldarix.nightfront.app.TargetConfig
import com.taldarix.nightfront.catalog.CatalogRepository
import com.taldarix.nightfront.catalog.SimbadCache
import com.taldarix.nightfront.catalog.SimbadClient
import com.taldarix.nightfront.catalog.SimbadResolver
import com.taldarix.nightfront.forecast.LocalHttp
import com.taldarix.nightfront.ui.pages.loadConfig
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class ConfigTargetsTest {
    @Test
    fun `a saved config loads into another tab, follows an outside edit, and a broken file changes nothing`() {
        val home = System.getProperty("user.home")
        val tmp = Files.createTempDirectory("home").toFile()
        System.setProperty("user.home", tmp.path)
        try {
            val tab = createSession()
            tab.model.name = "Refractor"
            TargetEdits.add(tab, TargetConfig(name = "M 31", targetId = "a"))
            // A second target with the same targetId "a" is not kept, so only M 31 is saved.
            TargetEdits.add(tab, TargetConfig(name = "M 31 again", targetId = "a"))
            val file = File(tmp, "rig.json")
            // save and loadConfig return null on success and a message otherwise.
            assertNull(tab.model.save(file))

            val other = createSession()
            assertNull(loadConfig(other.model, file))
            assertEquals("Refractor", other.model.name)
            assertEquals(listOf("M 31"), other.model.targets.map { it.name })
            assertEquals(file, other.model.file)
            // The loaded file becomes the only entry in the recent files.
            assertEquals(listOf(file.absolutePath), AppPreferencesStore.load().recentFiles)

            file.writeText(file.readText().replace("Refractor", "Newtonian"))
            // reload reads the file from disk again, picking up the outside edit.
            other.model.imaging.reload()
            assertEquals("Newtonian", other.model.name)

            val broken = File(tmp, "broken.json").apply { writeText("{ not json") }
            // A broken file returns a message and leaves the loaded file and name as they were.
            assertNotNull(loadConfig(other.model, broken))
            assertEquals(file, other.model.file)
            assertEquals("Newtonian", other.model.name)
        } finally {
            System.setProperty("user.home", home)
        }
    }

    @Test
    fun `the processing queue lists only frames, and folder changes are told apart`() = runBlocking {
        val dir = Files.createTempDirectory("subs").toFile()
        File(dir, "a.fits").writeText("x")
        // Subfolders are searched and extensions match regardless of case; notes.txt is not a
        // frame.
        File(dir, "night/b.XISF").apply { parentFile.mkdirs(); writeText("x") }
        File(dir, "notes.txt").writeText("x")
        val processing = ProcessingState()
        processing.sourceFolder = dir.path
        processing.refreshQueue()
        assertEquals(listOf("a.fits", "b.XISF"), processing.queue.map { it.name })

        val before = processing.queue.toSet()
        // One frame gone and two added; describeChanges reports the additions before the removals,
        // and nothing for an unchanged set.
        val after = before - File(dir, "a.fits") + File(dir, "c.fit") + File(dir, "d.fit")
        assertEquals(
            listOf("2 new frame(s) in the source folder", "1 frame(s) gone from the source folder"),
            ProcessingState.describeChanges(before, after),
        )
        assertEquals(emptyList(), ProcessingState.describeChanges(before, before))
    }

    @Test
    fun `reloading the targets finds them by their coordinates or through SIMBAD, and names the ones not found`() {
        val tab = createSession()
        TargetEdits.add(tab, TargetConfig(name = "Home-made", raDeg = 10.0, decDeg = 20.0))
        TargetEdits.add(tab, TargetConfig(name = "North America", simbadId = "NGC 7000"))
        val cache = SimbadCache(Files.createTempDirectory("simbad").resolve("simbad_cache.json"))
        val repo = CatalogRepository(resolver = SimbadResolver(SimbadClient(), cache))
        // Sets the TAP URL only while the reload runs; join waits for the job that resolveTargets
        // starts.
        fun reloadAgainst(server: LocalHttp) {
            System.setProperty("nightfront.simbad.tap.url", server.url)
            try {
                runBlocking { tab.model.resolveTargets(repo).join() }
            } finally {
                System.clearProperty("nightfront.simbad.tap.url")
            }
        }

        // With a 500, the target given coordinates still resolves, and the SIMBAD one is listed as
        // unresolved.
        LocalHttp(500, "").use(::reloadAgainst)
        assertEquals(setOf("Home-made"), tab.model.resolvedTargets.keys)
        assertEquals(listOf("North America"), tab.model.unresolvedTargets)

        // The doubled space in main_id and the empty B do not stop the match.
        LocalHttp(200, "main_id,ra,dec,otype,galdim_majaxis,B,V\nNGC  7000,314.75,44.37,HII,120,,4\n").use(::reloadAgainst)
        assertEquals(314.75, tab.model.resolvedTargets["North America"]?.raDeg)
        assertEquals(20.0, tab.model.resolvedTargets["Home-made"]?.decDeg)
        assertEquals(emptyList(), tab.model.unresolvedTargets)
    }
}
