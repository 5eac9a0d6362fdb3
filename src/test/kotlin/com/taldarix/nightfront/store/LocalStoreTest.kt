/*
 * Tests the SQLite-backed LocalStore together with FileBackedCache and RowSync, all under one
 * temporary folder. The cache test shows a JSON file imported once and later saves kept in the
 * store without touching the file. The give-up test shows a store whose folder path is a plain
 * file failing once, warning through warningSink, refusing later opens, and the cache falling back
 * to reading and writing its file. The sync test checks how syncRows assigns ord numbers, counts
 * changed rows and refuses duplicate keys.
 */
package com.taldarix.nightfront.store

import java.nio.file.Files
import java.nio.file.attribute.FileTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class LocalStoreTest {
    /**
     * Each test opens its stores and files under this folder.
     */
    private val folder = Files.createTempDirectory("local-store")

    @Test
    fun `the sqlite self-check passes with the local store, VACUUM INTO publish and the two-computer merge`() {
        val target = folder.resolve("check")
        // Exit code 0 means the check passed, and the report's last line says so too.
        assertEquals(0, PackagingCheck.runPackagingCheck(target, emptyList()))
        assertTrue(Files.readString(target.resolve("report.txt")).trimEnd().endsWith("PASSED"))
    }

    @Test
    fun `a cache imports its JSON file once, then serves and saves rows in nightfront db`() {
        val store = LocalStore(folder)
        val file = Files.createDirectories(folder.resolve("sub")).resolve("probe.json")
        Files.writeString(file, "first")
        // Backdating the file by a minute keeps it older than any later save in the store, so the
        // file never looks newer than what the store holds.
        Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() - 60_000))
        val cache = FileBackedCache.stringCache(store, file, "probe", "text")
        assertEquals("first", cache.load { it })
        // The parser given here throws, so the second load must come from the imported row and not
        // from parsing the file again.
        assertEquals("first", cache.load { error("a current import is not parsed again") })

        var fileWritten = false
        // While the store is open the file writer is not called, and the save lives only in the
        // store.
        cache.save("second") { fileWritten = true }
        assertFalse(fileWritten)
        // A fresh LocalStore on the same folder reads the saved value, so it was written to disk
        // and not only held in memory.
        assertEquals("second", FileBackedCache.stringCache(LocalStore(folder), file, "probe", "text").load { it })
        // The imported entry is listed under its file name for the folder it came from.
        assertEquals(listOf("probe.json"), FileBackedCache.listKeys(store, folder.resolve("sub")))
        // The save is what the store holds now; the older file does not win it back.
        assertEquals("first", Files.readString(file))
    }

    @Test
    fun `a store that cannot open is given up for the process and the cache falls back to its file`() {
        val blocked = folder.resolve("blocked")
        // A plain file at the store's path makes creating its folder fail.
        Files.writeString(blocked, "a file where the store's folder belongs")
        val store = LocalStore(blocked)
        val heard = mutableListOf<String>()
        val sink = LocalStore.warningSink
        // warningSink is shared by every store, so the old sink is put back in finally.
        LocalStore.warningSink = { heard += it }
        try {
            assertFailsWith<java.io.IOException> { store.canOpen() }
            assertTrue(store.isGivenUp && heard.single().startsWith("giving up on"))
            // A second LocalStore on the same path fails at once with StoreGivenUpException, so
            // giving up holds for the whole process and not just one instance.
            assertFailsWith<LocalStore.StoreGivenUpException> { LocalStore(blocked).canOpen() }
            val file = folder.resolve("fallback.json")
            Files.writeString(file, "from the file")
            var written = false
            val cache = FileBackedCache.stringCache(store, file, "fallback", "text")
            assertEquals("from the file", cache.load { it })
            cache.save("new") { written = true }
            // With the store given up, save calls the file writer instead.
            assertTrue(written)
        } finally {
            LocalStore.warningSink = sink
        }
    }

    @Test
    fun `row sync keeps ascending ords, moves what changed and deletes what is gone`() {
        val store = LocalStore(folder)
        val sync = RowSync.NamespaceSync("ns")
        // Each row's payload is its key quoted as a JSON string.
        fun rows(vararg keys: String) = keys.map { CacheRow(it, "\"$it\"", 1L) }
        // syncRows returns how many rows it inserted, moved or deleted: three inserts at first,
        // then nothing for identical input.
        assertEquals(3, store.write { sync.syncRows(it, "scope", rows("a", "b", "c"), 0L) })
        assertEquals(0, store.write { sync.syncRows(it, "scope", rows("a", "b", "c"), 0L) })
        // c keeps its ord 2 in first place untouched, a moves to 3, b is deleted.
        assertEquals(2, store.write { sync.syncRows(it, "scope", rows("c", "a"), 0L) })
        assertEquals(listOf("c" to 2L, "a" to 3L), store.read { q -> sync.loadRows(q, "scope").map { it.first.key to it.second } })
        // Duplicate keys in one call are refused with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { store.write { sync.syncRows(it, "scope", rows("x", "x"), 0L) } }
        // The refused write left the rows as they were.
        assertEquals(listOf("c", "a"), store.read { q -> sync.loadKeys(q, "scope").map { it.key } })
    }
}
