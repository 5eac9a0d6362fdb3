/*
 * Exercises BlinkRecordCopier.copyRejects, which copies rejected frames from a capture tree into
 * an archive tree along with their blink rejection record, through a VerifiedCopier. Three runs
 * share one temp tree. The first copies the frame. The repeat finds the copy already in place. The
 * last, run against a corrupted record, refuses.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Files
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class BlinkRecordCopierTest {
    @Test
    fun `rejected flats are copied with their blink entries, a copy already there is left, an unreadable record stops the copy`() {
        val root = createTempDirectory("nf-rejects")
        val rejected = Files.createDirectories(root.resolve("capture/Rejected"))
        Files.write(rejected.resolve("f1.fits"), ByteArray(4))
        BlinkRejectionStore.recordRejection(rejected, BlinkRejection("f1.fits", "2026-01-02T03:04:05Z"))
        val archive = root.resolve("archive")
        val copier = BlinkRecordCopier.VerifiedCopier()

        assertEquals(BlinkRecordCopier.RejectsOutcome(copied = 1),
            BlinkRecordCopier.copyRejects(root.resolve("capture"), archive, listOf("rejected"), copier))
        val record = BlinkRejectionStore.readManifest(archive.resolve("rejected")) as BlinkRejectionStore.ManifestLoadResult.Ok
        assertEquals(listOf(BlinkRejection("f1.fits", "2026-01-02T03:04:05Z")), record.manifest.rejected)
        // Running the same copy again counts the frame under alreadyArchived instead of copying it
        // a second time.
        assertEquals(BlinkRecordCopier.RejectsOutcome(alreadyArchived = 1),
            BlinkRecordCopier.copyRejects(root.resolve("capture"), archive, listOf("rejected"), copier))

        // A lone brace makes the record unparsable. This copy goes to a fresh "other" target, so
        // no earlier copy can mask the refusal.
        Files.writeString(BlinkRejectionStore.rejectionFile(rejected), "{")
        val refused = BlinkRecordCopier.copyRejects(root.resolve("capture"), root.resolve("other"), listOf("Rejected"), copier)
        assertTrue(refused.copied == 0 && refused.failures.single().contains("its blink record could not be read"), "$refused")
    }
}
