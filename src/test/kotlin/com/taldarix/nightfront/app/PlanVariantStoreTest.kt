/*
 * Checks that PlanVariantStore.rowsOf splits a PlanVariantsFile into rows grouped by table name
 * and that docOf rebuilds an equal file from them, returning null once the plan_selection table is
 * dropped.
 */
package com.taldarix.nightfront.app

import com.taldarix.nightfront.store.SyncRecord
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class PlanVariantStoreTest {
    private fun records(rows: Map<String, Map<String, Map<String, Any?>>>) =
        rows.mapValues { (_, table) -> table.map { (id, values) -> SyncRecord(id, "here", 1, 1, false, values) } }

    @Test
    fun `a file's rows read back as the file, and without a selection row there is none`() {
        val file = PlanVariantsFile(savedAtEpochSec = 1_700_000_000, variants = emptyList(), activeVariantId = "v2", scoringMask = listOf("moon"))
        val rows = PlanVariantStore.rowsOf(file)
        assertEquals(file, PlanVariantStore.docOf(records(rows)))
        assertNull(PlanVariantStore.docOf(records(rows - "plan_selection")))
    }
}
