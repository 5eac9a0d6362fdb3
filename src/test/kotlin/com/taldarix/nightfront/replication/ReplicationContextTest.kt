/*
 * Tests ReplicationContext.normalize, which rewrites values minted by a run into fixed tokens. The
 * context maps the work folder to the <work> token and is given the current epoch second as the
 * run time. One test shows ids, times and the work path in a plan-variants artifact turned into
 * tokens, and the other shows that an id or a local clock time the kind does not cover throws
 * instead of passing through.
 */
package com.taldarix.nightfront.replication

import com.taldarix.nightfront.baseline.ArtifactKind
import java.time.Instant
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class ReplicationContextTest {
    private val work = createTempDirectory("nf-repl").toFile()
    private val now = Instant.now().epochSecond
    private val context = ReplicationContext(listOf(work to "<work>"), "{}", now)

    @Test
    fun `a plan-variants file's minted times and ids become tokens, and the work folder its token`() {
        val id = UUID.randomUUID().toString()
        // The same UUID appears twice and both become <uuid-1>; the bare epoch number and its ISO
        // instant both match the context's time, and the number turns into a quoted token.
        val text = """{"savedAtEpochSec":$now,"activeVariantId":"$id",""" +
            """"variants":[{"id":"$id","createdAtUtc":"${Instant.ofEpochSecond(now)}","note":"${work.absolutePath}/a"}]}"""
        assertEquals(
            """{"savedAtEpochSec":"<epoch-sec>","activeVariantId":"<uuid-1>",""" +
                """"variants":[{"id":"<uuid-1>","createdAtUtc":"<timestamp>","note":"<work>/a"}]}""",
            context.normalize(text, ArtifactKind.PLAN_VARIANTS, "a.plan-variants.json"),
        )
    }

    @Test
    fun `an unlisted minted id or a local wall-clock time fails the artifact`() {
        assertFailsWith<IllegalStateException> {
            // A random UUID under a key that OTHER_JSON does not list is not replaced but throws
            // IllegalStateException.
            context.normalize("""{"other":"${UUID.randomUUID()}"}""", ArtifactKind.OTHER_JSON, "x.json")
        }
        // A local wall-clock minute stamp in free text differs from run to run, so normalize
        // rejects the TEXT artifact.
        val local = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
        assertFailsWith<IllegalStateException> { context.normalize("written $local", ArtifactKind.TEXT, "log.txt") }
    }
}
