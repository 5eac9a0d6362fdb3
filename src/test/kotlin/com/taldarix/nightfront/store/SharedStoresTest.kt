/*
 * Opens one plans store from two computers through SharedStores.openStore, publishes a plan_export
 * row from the first and reads it as the second. A second store key is then opened on computer
 * two's root and retired into the live store, and its row must show up there.
 */
package com.taldarix.nightfront.store

import java.nio.file.Files
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SharedStoresTest {
    /**
     * A plan_export row in which only the file name varies.
     */
    private fun exportRow(name: String) = mapOf(
        "kind" to "nina", "night_date" to null, "exported_utc" to 1L, "file_name" to name,
        "planner" to null, "variant_id" to null, "size_bytes" to 3L, "plan_gz" to byteArrayOf(1, 2, 3),
    )

    @Test
    fun `a store published by one computer is read back by another, and a retired store's rows move into the live one`() {
        val data = createTempDirectory("nf-data")
        val key = StoreKey(data, "store-a", "plans", true)
        val one = SharedStores.openStore(key, StoreSchema.plansSchema, StoreComputer("one", "One"), createTempDirectory("nf-one"))!!
        val two = SharedStores.openStore(key, StoreSchema.plansSchema, StoreComputer("two", "Two"), createTempDirectory("nf-two"))!!

        one.transact { put("plan_export", "p1", exportRow("m31.json")) }
        assertEquals(PublishOutcome.PUBLISHED, one.publish())
        // A second publish with no new writes reports NOTHING_TO_PUBLISH.
        assertEquals(PublishOutcome.NOTHING_TO_PUBLISH, one.publish())
        assertTrue(Files.exists(one.mirrorPath))
        // Once one has published its mirror, two sees a peer.
        assertTrue(two.hasPeers())
        // readOwnRecord on two already returns the row written on one.
        assertEquals(listOf("m31.json"), two.readOwnRecord("plan_export").map { it.values["file_name"] })

        val orphan = SharedStores.openStore(StoreKey(data, "store-b", "plans", true), StoreSchema.plansSchema,
            StoreComputer("two", "Two"), two.root)!!
        orphan.transact { put("plan_export", "p2", exportRow("m42.json")) }
        assertEquals(RetireOutcome.RETIRED, orphan.retireInto(two))
        // The retired row p2 follows the existing p1.
        assertEquals(listOf("p1", "p2"), two.readOwnRecord("plan_export").map { it.id })
    }
}
