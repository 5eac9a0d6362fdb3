/*
 * Resolves an object name through AnalysisState's search, using a SIMBAD resolver whose cache
 * already holds M 31, and then adds the result to the config as an Active target.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.catalog.SimbadCache
import com.taldarix.nightfront.catalog.SimbadClient
import com.taldarix.nightfront.catalog.SimbadRecord
import com.taldarix.nightfront.catalog.SimbadResolver
import com.taldarix.nightfront.model.TargetCategory
import java.nio.file.Files
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ObjectLookupTest {
    @Test
    fun `a name looked up is added to the config as an Active target`() = runBlocking {
        val cache = SimbadCache(Files.createTempDirectory("simbad").resolve("simbad.json"))
        // The record is stored under the normalized name of M 31, and the search then finds it for
        // the padded query " M 31 ".
        cache.putRecord(SimbadCache.normalizeName("M 31"), SimbadRecord("M  31", 10.68, 41.27, "G", 3.4, null, 178.0))
        val state = AnalysisState(this)
        state.updateQuery(" M 31 ")
        state.search(SimbadResolver(SimbadClient(), cache))
        // The search finishes in the background. The loop polls resolving every 10 ms until it
        // clears.
        while (state.resolving) delay(10)
        assertNull(state.resolveMessage)
        state.addActiveTarget(state.resolved!!)
        val added = state.targets.single()
        assertEquals(TargetCategory.ACTIVE, added.category)
        // The added target takes its RA from the cached record.
        assertEquals(10.68, added.raDeg)
    }
}
