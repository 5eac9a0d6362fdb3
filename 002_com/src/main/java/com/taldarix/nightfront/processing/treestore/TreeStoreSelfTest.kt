package com.taldarix.nightfront.processing.treestore

import com.taldarix.nightfront.processing.RigIdentity
import com.taldarix.nightfront.store.PublishOutcome
import com.taldarix.nightfront.store.StoreComputer
import com.taldarix.nightfront.store.StoreKey
import com.taldarix.nightfront.store.SyncStore
import java.nio.file.Files
import java.nio.file.Path

/**
 * Self-test of the tree store's two-writer merge.
 *
 * Two [SyncStore] instances on the SAME rig storeId but DIFFERENT computer
 * labels each write their own row of the `rig_setting` record, then each
 * publishes. Each side must then read both rows back, and the rig's
 * `.nightfront` folder must hold exactly the two mirrors.
 */
object TreeStoreSelfTest {

    /**
     * Run the two-writer merge probe in [root], which is cleared first.
     * Returns a result line naming what was proven. Throws
     * [IllegalStateException] with a description on the first failed
     * expectation.
     */
    fun runSelfTest(root: Path): List<String> {
        // Paths are deleted in reverse sorted order, which puts children before their parents.
        // Each folder is then empty by the time it is deleted. The root itself is removed too.
        // `use` closes the walk stream.
        if (Files.exists(root)) {
            Files.walk(root).use { paths ->
                paths.sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) }
            }
        }
        // This also recreates root, which the clearing step may have deleted.
        val rigFolder = Files.createDirectories(root.resolve("rig"))
        val marked = RigIdentity.writeMarker(
            rigFolder,
            RigIdentity.Marker(rigId = RIG_ID),
        )
        // Stop here if the marker was not written, because every later step relies on it. The
        // message carries the actual result.
        check(marked == RigIdentity.WriteResult.Created) { "the synthetic rig's marker was not written: $marked" }

        // The synthetic rig uses the test's own id as store and project id.
        val storeKey = StoreKey(
            path = rigFolder,
            rawName = RIG_ID,
            rawFolded = RIG_ID,
            stem = true,
        )
        // Both writers share one storeKey and one definition. Only the computer labels and home
        // directories differ, so they act as two computers on one rig.
        val definition = TreeStoreConfig.definition
        val computerA = SyncStore(
            key = storeKey,
            schema = definition,
            computer = StoreComputer(
                slug = "probe-a",
                name = "A",
            ),
            root = root.resolve("home-a"),
        )
        val computerB = SyncStore(
            key = storeKey,
            schema = definition,
            computer = StoreComputer(
                slug = "probe-b",
                name = "B",
            ),
            root = root.resolve("home-b"),
        )

        // Each writer writes its own row, under its own record id.
        computerA.transact { put("rig_setting", "from-a", mapOf("value_json" to "\"probe\"")) }
        // A publishes before B writes. B's publish is therefore the step that must bring in A's
        // row.
        check(computerA.publish() == PublishOutcome.PUBLISHED) { "computer A did not publish its tree store" }
        computerB.transact { put("rig_setting", "from-b", mapOf("value_json" to "\"probe\"")) }
        check(computerB.publish() == PublishOutcome.PUBLISHED) { "computer B did not publish its tree store" }

        // The read-back: both rows on both sides.
        val afterA = computerA.readOwnRecord("rig_setting").map { it.recordId }.sorted()
        // Rows are sorted so the comparison does not depend on read order. afterB == afterA means
        // B reads exactly what A reads.
        val afterB = computerB.readOwnRecord("rig_setting").map { it.recordId }.sorted()
        check(afterA == listOf("from-a", "from-b") && afterB == afterA) {
            "the tree merge read $afterA on A and $afterB on B"
        }
        // And the folder shows it: exactly the two sync-store mirrors.
        val mirrors = Files.walk(rigFolder.resolve(".nightfront")).use { paths ->
            paths.filter { Files.isRegularFile(it) }
                .map { it.fileName.toString() }
                .toList()
        }.sorted()
        // A mirror's name is the computerLabel followed by the schema's fileExtension, for example
        // "probe-a" + ".tree.db". The walk is recursive, so any extra file anywhere under
        // .nightfront fails this check.
        check(mirrors == listOf("probe-a.tree.db", "probe-b.tree.db")) {
            "the rig's .nightfront folder holds $mirrors"
        }

        // The result is always a single line.
        return listOf("two computers published the tree store into ${rigFolder.resolve(".nightfront")} and each merged both rows back")
    }

    /** The synthetic rig's storeId, also used as its project id. */
    private const val RIG_ID = "7a9e1f3c-2b4d-4e6f-8a0b-1c2d3e4f5a6b"
}
