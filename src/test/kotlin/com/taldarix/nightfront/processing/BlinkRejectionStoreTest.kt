/*
 * Checks two things about BlinkRejectionStore. Its JSON record inside the folder keeps one entry
 * per file name. When that record is unreadable, recordRejection moves it aside before starting a
 * fresh one.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Files
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class BlinkRejectionStoreTest {
    @Test
    fun rejectionsAreRecordedOncePerFileAndAnUnreadableRecordIsKeptAside() {
        val dir = createTempDirectory("blink")
        assertNull(BlinkRejectionStore.recordRejection(dir, BlinkRejection("m31_001.fits", "2026-01-01T00:00:00Z")))
        // A second rejection of the same file replaces the first, so only the later time is read
        // back.
        assertNull(BlinkRejectionStore.recordRejection(dir, BlinkRejection("m31_001.fits", "2026-01-02T00:00:00Z")))
        val read = assertIs<BlinkRejectionStore.ManifestLoadResult.Ok>(BlinkRejectionStore.readManifest(dir))
        assertEquals(listOf("2026-01-02T00:00:00Z"), read.manifest.rejected.map { it.rejectedAtUtc })
        assertTrue(Files.exists(dir.resolve(".nightfront-blink-rejected.json")))

        Files.writeString(BlinkRejectionStore.rejectionFile(dir), "{ not json")
        // On a corrupt record, recordRejection returns a non-null message yet still writes. One
        // .unreadable file appears, and the new record holds only m31_002.fits.
        assertNotNull(BlinkRejectionStore.recordRejection(dir, BlinkRejection("m31_002.fits", "2026-01-03T00:00:00Z")))
        Files.list(dir).use { files -> assertEquals(1, files.filter { it.toString().endsWith(".unreadable") }.count()) }
        val fresh = assertIs<BlinkRejectionStore.ManifestLoadResult.Ok>(BlinkRejectionStore.readManifest(dir))
        assertEquals(listOf("m31_002.fits"), fresh.manifest.rejected.map { it.fileName })
    }
}
