/*
 * Checks FileChangedCheck, which reports a change only when the file exists and its SHA-256
 * differs from the saved digest, so a deleted file counts as unchanged.
 */
package com.taldarix.nightfront.ui

import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class FileChangedCheckTest {
    @Test
    fun `a config is changed on disk only when it exists and its digest differs`() = runBlocking {
        val file = Files.createTempFile("config", ".json").toFile()
        file.writeText("{\"a\":1}")
        val saved = Sha256Hex.sha256Hex(file.readBytes())
        assertFalse(FileChangedCheck(file, saved)())
        file.writeText("{\"a\":2}")
        assertTrue(FileChangedCheck(file, saved)())
        file.delete()
        assertFalse(FileChangedCheck(file, saved)())
    }
}
