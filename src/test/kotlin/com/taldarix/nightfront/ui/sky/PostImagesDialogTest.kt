/*
 * Checks that addNewImages turns a mixed list of paths into image rows, keeps each file only once,
 * and gives each row the supplied input defaults.
 */
package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.skymap.PostRowInput
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class PostImagesDialogTest {
    @Test
    fun `dropped or picked files become rows once, images only, with the dialog's defaults`() {
        val dir = Files.createTempDirectory("post-rows")
        val image = Files.createFile(dir.resolve("M31.JPG"))
        val notes = Files.createFile(dir.resolve("notes.txt"))
        val rows = mutableListOf<ImageFile>()
        // Only M31.JPG may survive. The text file, the directory, the same image reached through
        // "./" and the missing PNG are all dropped, and the uppercase extension is still taken as
        // an image.
        addNewImages(rows, PostRowInput(rigText = "Redcat"), listOf(image, notes, dir, dir.resolve("./M31.JPG"), dir.resolve("gone.png")))
        assertEquals(listOf(image), rows.map { it.path })
        assertEquals("Redcat", rows.single().inputState.rigText)
    }
}
