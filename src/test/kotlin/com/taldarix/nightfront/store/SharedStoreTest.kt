/*
 * Checks that a SharedStore document saved through one computer's SyncStore reaches another
 * computer after publish, including a removed row. rowsOf turns the list of names into
 * plan_variant rows keyed by v plus the name, with ord set to the list index; docOf turns rows
 * back into names sorted by ord; and encode writes the comma-joined text to the backup file.
 */
package com.taldarix.nightfront.store

import kotlin.io.path.createTempDirectory
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertEquals

class SharedStoreTest {
    /**
     * Builds one plan_variant row in which only ord and name vary.
     */
    private fun row(ord: Long, name: String) = mapOf(
        "ord" to ord, "site_id" to null, "name" to name, "origin_kind" to "manual",
        "created_at_utc" to "2026-12-16T00:00:00Z", "edited_since_generated" to 0L, "plan_json" to "{}",
    )

    private fun documentOn(store: SyncStore, file: java.nio.file.Path) = SharedStore<List<String>>(
        sidecarAccess = store,
        sidecarBackupPath = file,
        sidecarTables = mapOf("plan_variant" to null),
        rowsOf = { names -> mapOf("plan_variant" to names.withIndex().associate { (i, name) -> "v$name" to row(i.toLong(), name) }) },
        docOf = { rows -> rows["plan_variant"]?.takeIf { it.isNotEmpty() }?.sortedBy { it.getLong("ord") }?.mapNotNull { it.getString("name") } },
        encode = { it.joinToString(",") },
    )

    @Test
    fun `a document saved on one computer is read on another, and a row it drops is dropped there too`() {
        val data = createTempDirectory("nf-doc")
        val key = StoreKey(data, "doc-a", "documents", true)
        // Both computers share one StoreKey and data folder but keep separate local roots.
        val one = SyncStore(key, StoreSchema.documentsSchema, StoreComputer("one", "One"), createTempDirectory("nf-one"))
        val two = SyncStore(key, StoreSchema.documentsSchema, StoreComputer("two", "Two"), createTempDirectory("nf-two"))
        val file = data.resolve("plan.plan-variants.json")

        documentOn(one, file).save(listOf("M31", "M42"))
        // save also writes encode's output to the backup path.
        assertEquals("M31,M42", file.readText())
        one.publish()
        // Computer two reads through a different backup path, so the names can only come from the
        // published store.
        assertEquals(listOf("M31", "M42"), documentOn(two, data.resolve("other.json")).read { null })

        documentOn(one, file).save(listOf("M42"))
        one.publish()
        // Dropping M31 on one computer removes its row on the other after publish, rather than
        // leaving the union of both lists.
        assertEquals(listOf("M42"), documentOn(two, data.resolve("other.json")).read { null })
    }
}
