/*
 * Checks the file dialog helpers: the portal fallback chooser, the retry without a parent window,
 * and the choice of folder where the next dialog starts. The counting chooser shows whether a call
 * ever reached it.
 */
package com.taldarix.nightfront.ui

import java.awt.Window
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs

class FileDialogsTest {
    private val picked = listOf(File("/data/m31.json"))
    private val request = FileRequest.OpenFile("Open", null, jsonFilter)
    private val chooser = object : FileSource {
        var calls = 0
        override fun listFiles(request: FileRequest, parent: Window?): List<File> = picked.also { calls++ }
    }

    @Test
    fun `a Linux session with no portal goes to the Swing dialog, other sessions to the chooser`() {
        // On Linux, a portal that is absent raises PortalUnavailableException before the chooser
        // is asked, and so does a probe that throws.
        val noPortal = PortalFallbackFileChooser(chooser, linuxCheck = { true }, portalAnswers = { false })
        assertFailsWith<PortalUnavailableException> { noPortal.listFiles(request, null) }
        val probeFails = PortalFallbackFileChooser(chooser, linuxCheck = { true }, portalAnswers = { error("no bus") })
        assertFailsWith<PortalUnavailableException> { probeFails.listFiles(request, null) }
        assertEquals(0, chooser.calls)
        val portal = PortalFallbackFileChooser(chooser, linuxCheck = { true }, portalAnswers = { true })
        assertEquals(picked, portal.listFiles(request, null))
        // Off Linux the probe is never run; if it ran, it would throw.
        val windows = PortalFallbackFileChooser(chooser, linuxCheck = { false }, portalAnswers = { error("never asked") })
        assertEquals(picked, windows.listFiles(request, null))
    }

    @Test
    fun `a dialog that refuses its parent is asked once more without one`() {
        val parents = mutableListOf<String?>()
        // The block records each parent it receives. An IllegalArgumentException thrown with a
        // parent triggers one more call with null.
        val result = FileDialogLauncher.invokeWithRetry("main") { parent ->
            parents += parent
            if (parent != null) throw IllegalArgumentException("bad owner") else picked
        }
        assertEquals(listOf("main", null), parents)
        assertEquals(picked, result.getOrThrow())
        // Any other exception comes back as a failed Result.
        val failed = FileDialogLauncher.invokeWithRetry("main") { throw IllegalStateException("broken") }
        assertIs<IllegalStateException>(failed.exceptionOrNull())
    }

    @Test
    fun `the next dialog opens where the last one left files while that folder still exists`() {
        val last = Files.createTempDirectory("last").toFile()
        val given = File("/given")
        // The last folder wins while it exists; once it is gone, the given folder is used.
        assertEquals(last, pickDirectory(last, given))
        assertEquals(given, pickDirectory(File(last, "gone"), given))
        // For an opened file, the next dialog starts in the file's parent folder. For a chosen
        // folder it starts in that folder, and when no file came back there is no start folder.
        assertEquals(File("/data"), directoryOfResult(request, picked))
        assertEquals(last, directoryOfResult(FileRequest.SelectFolder(null, null), listOf(last)))
        assertEquals(null, directoryOfResult(request, emptyList()))
    }
}
