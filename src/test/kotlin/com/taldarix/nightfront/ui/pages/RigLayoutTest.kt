/*
 * Tests adopting the managed layout on a rig whose project folders sit at its root. adoptPlan maps
 * each folder to a new place, and AdoptLayoutTask moves the folders and records the layout in the
 * rig index. A rescan then shows that nothing is left to adopt.
 */
package com.taldarix.nightfront.ui.pages

import com.taldarix.nightfront.processing.FolderState
import com.taldarix.nightfront.processing.RigIndexStore
import com.taldarix.nightfront.ui.AdoptLayoutTask
import com.taldarix.nightfront.ui.BlinkReviewer
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class RigLayoutTest {
    @Test
    fun `adopting the managed layout moves an unmanaged rig's projects into Active and records the layout`() = runBlocking {
        val root = Files.createTempDirectory("rigs")
        // A plain-text file is enough here, because the test only checks where the file ends up.
        val light = Files.writeString(Files.createDirectories(root.resolve("Rig B/M31/Originals")).resolve("m31_001.txt"), "x")
        // M42 holds nothing, yet it still gets an entry in the plan.
        Files.createDirectories(root.resolve("Rig B/M42"))
        val rig = scanRigs(root, emptyList()).single()
        val plan = adoptPlan(rig)
        assertEquals(setOf("M31", "M42"), plan.pathMap.keys.map { it.fileName.toString() }.toSet())

        val errors = mutableListOf<String>()
        val reviewer = BlinkReviewer(this, {}, { errors += it }, {}, {}, {}, { null }, {})
        AdoptLayoutTask(plan, plan.pathMap.keys, reviewer).runInScope(this)

        assertEquals(emptyList(), errors)
        assertTrue(Files.exists(root.resolve("Rig B/Active/M31/Originals").resolve(light.fileName)) && Files.notExists(light))
        assertEquals("managed", RigIndexStore.load(rig.view.folder).index.folderLayout)
        val again = scanRigs(root, emptyList()).single()
        assertTrue(again.projects.all { it.folder.status == FolderState.ACTIVE } && again.projects.size == 2)
        // A second adoptPlan on the rescanned rig is empty, so adopting again would move nothing.
        assertEquals(emptyMap(), adoptPlan(again).pathMap)
    }
}
