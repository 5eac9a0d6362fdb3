package com.taldarix.nightfront.ui.sky

import androidx.compose.runtime.mutableStateOf
import com.taldarix.nightfront.discovery.CatalogLoader
import com.taldarix.nightfront.skymap.EntryFormMapper
import com.taldarix.nightfront.skymap.ObjectResolver
import com.taldarix.nightfront.skymap.PostRequest
import java.awt.image.BufferedImage
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class EntryEditTest {
    @Test
    fun `an edited entry is saved through its form, and a refused form says why and saves nothing`() = runBlocking {
        val dir = Files.createTempDirectory("sky-edit")
        val source = dir.resolve("m42.png")
        ImageIO.write(BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB), "png", source.toFile())
        val sky = BandSwitchState(catalog = { CatalogLoader() })
        sky.openGallery(dir.resolve("gallery"), OpenMode.EITHER).join()
        val session = assertNotNull(sky.session)
        sky.addImages(session, listOf(PostRequest(source, "M42"))).join()
        val entry = session.index.entries.single()
        val form = EntryFormMapper.toForm(entry)
        val resolver = ObjectResolver { null }

        val running = mutableStateOf(true)
        val saving = mutableStateOf(true)
        val error = mutableStateOf("")
        val visible = mutableStateOf(true)
        coroutineScope {
            exportAndApply(entry, form.copy(title = "Orion", notes = "first light"), emptyList(), resolver, running, error, visible,
                session.index.store, assertNotNull(sky.solver), entry, this, saving, error, assertNotNull(sky.images))
        }
        val saved = assertNotNull(session.index.store.entry(entry.id))
        assertEquals("Orion" to "first light", saved.title to saved.notes)
        assertFalse(visible.value || running.value || saving.value)
        assertEquals("", error.value)

        val stays = mutableStateOf(true)
        coroutineScope {
            exportAndApply(saved, form.copy(title = "Other", capturedFromText = "2 Jan"), emptyList(), resolver, running, error, stays,
                session.index.store, assertNotNull(sky.solver), saved, this, saving, error, assertNotNull(sky.images))
        }
        assertTrue(stays.value && error.value.isNotEmpty())
        assertEquals("Orion", session.index.store.entry(entry.id)?.title)
    }
}
