/*
 * Checks how OverheadLedger imports a JSON-lines samples file into a SyncStore and later
 * recognises that file by its stamp. The first import records two night rows and one dropped line.
 * A load with the same stamp returns them without the rows being passed again. Once the file is
 * rewritten and its modified time moved forward, the old record no longer answers, and
 * re-importing replaces the ledger's rows.
 */
package com.taldarix.nightfront.ninalog

import com.taldarix.nightfront.store.FileBackedCache
import com.taldarix.nightfront.store.StoreComputer
import com.taldarix.nightfront.store.StoreKey
import com.taldarix.nightfront.store.SyncStore
import java.nio.file.Files
import java.nio.file.attribute.FileTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class OverheadLedgerTest {
    private fun night(date: String) =
        """{"type":"night","night":"$date","coverage":"imaged","lightSec":3600.0,"lightFrames":12,"anchorUtc":"${date}T20:00:00Z"}"""

    @Test
    fun `a samples file is imported once and the rows it drops leave the ledger`() {
        val dir = Files.createTempDirectory("ledger")
        val key = StoreKey(Files.createDirectories(dir.resolve("data")), "00000000-0000-4000-8000-000000000009", "t", stem = true)
        val store = SyncStore(key, "config", StoreComputer(slug = "pc-a", name = "A"), dir.resolve("home"))
        val file = dir.resolve("night.overhead-samples.jsonl")
        Files.writeString(file, night("2026-09-01") + "\n" + night("2026-09-02") + "\n{broken\n")
        val stamp = FileBackedCache.stampOf(file)!!

        // The last argument, 1, matches the single broken line in the file and comes back as the
        // second value of the pair.
        val imported = OverheadLedger.importOverheadRows(store, file, stamp, listOf(night("2026-09-01"), night("2026-09-02")), 1)
        assertEquals(setOf(night("2026-09-01"), night("2026-09-02")) to 1, imported?.let { it.first.toSet() to it.second })
        // The recorded stamp answers a second read without parsing the file again.
        assertEquals(imported?.let { it.first.toSet() to 1 }, OverheadLedger.loadOverheadRows(store, file, stamp)?.let { it.first.toSet() to it.second })

        Files.writeString(file, night("2026-09-01") + "\n" + night("2026-09-03") + "\n")
        // The modified time is pushed 5 seconds on, so the new stamp differs from the old one even
        // if the rewrite lands within the same clock tick.
        Files.setLastModifiedTime(file, FileTime.fromMillis(Files.getLastModifiedTime(file).toMillis() + 5_000))
        val changed = FileBackedCache.stampOf(file)!!
        assertNull(OverheadLedger.loadOverheadRows(store, file, changed))
        val again = OverheadLedger.importOverheadRows(store, file, changed, listOf(night("2026-09-01"), night("2026-09-03")), 0)
        assertEquals(setOf(night("2026-09-01"), night("2026-09-03")), again?.first?.toSet())
        assertEquals(again?.first?.toSet(), OverheadLedger.loadOverheadPayloads(store)?.first?.toSet())
    }
}
