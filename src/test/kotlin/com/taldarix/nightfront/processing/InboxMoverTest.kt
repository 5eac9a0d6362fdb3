/*
 * Checks InboxMover.partition, which plans where blinked inbox frames go, and commit, which
 * carries the plan out. Accepted frames are filed under their object's folder. Rejected ones go
 * into the ignored subfolder with a blink record. Frames that were never offered stay in place.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class InboxMoverTest {
    private val project: Path = Files.createTempDirectory("project")
    private val inbox: Path = Files.createDirectories(project.resolve("Inbox"))

    /**
     * Only a.fit and b.fit are offered, with b marked rejected; ignored is the folder name under
     * test.
     */
    private fun partition(ignored: String?) = InboxMover.partition(
        inbox,
        listOf("a.fit", "b.fit").map { InboxMover.InboxFrame(inbox.resolve(it), "M31") },
        mapOf(inbox.resolve("b.fit") to InboxMover.Verdict.REJECTED),
        ignored, project, nested = true, folderFor = { it ?: "unknown" },
    )

    @Test
    fun `blinked frames are filed by object, rejects into the ignored folder with a record`() {
        listOf("a.fit", "b.fit", "c.fit").forEach { Files.writeString(inbox.resolve(it), it) }
        // A blank ignored-folder name refuses the whole plan.
        assertIs<InboxMover.CommitOutcome.Refused>(partition(" "))
        val plan = assertIs<InboxMover.CommitOutcome.Commit>(partition("Ignored"))
        // c.fit was never offered, so the plan reports it as not shown and commit leaves it in the
        // inbox.
        assertEquals(listOf(inbox.resolve("c.fit")), plan.notShown)
        val result = InboxMover.commit(plan, Instant.parse("2026-01-11T08:00:00Z"), FileTransfer())
        assertEquals(emptyList(), result.failures)
        assertEquals(listOf(project.resolve("M31/a.fit")), result.accepted)
        assertEquals(listOf(project.resolve("M31/Ignored/b.fit")), result.rejected)
        assertTrue(Files.exists(project.resolve("M31/Ignored/.nightfront-blink-rejected.json")))
        assertTrue(Files.exists(inbox.resolve("c.fit")))
    }
}
