/*
 * Tests the season-end line on target cards. Bookings from the session model are grouped so a
 * mosaic's panels form one group, and each group gets a cache key. TargetGroupMapBuilder then
 * works out the season ends, which describeEnd turns into text.
 */
package com.taldarix.nightfront.ui.screens

import com.taldarix.nightfront.app.LocationConfig
import com.taldarix.nightfront.app.TargetConfig
import com.taldarix.nightfront.mosaic.createSession
import com.taldarix.nightfront.ui.SeasonPlanner
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class SeasonEndTest {
    @Test
    fun `each target card gets its season end at the site, a mosaic one for all its panels`() {
        val model = createSession().model
        // At latitude 45°, a declination above 90 − 45 = 45° never sets and one below −45° never
        // rises. That covers Polaris, the southern target and both Pole panels at 88°.
        model.edit { it.copy(location = LocationConfig(45.0, 7.0), nightDate = "2025-01-10", targets = listOf(
            TargetConfig(name = "Polaris", raDeg = 37.95, decDeg = 89.26),
            TargetConfig(name = "Deep south", raDeg = 100.0, decDeg = -80.0),
            TargetConfig(name = "M 42", raDeg = 83.82, decDeg = -5.39),
            TargetConfig(name = "Pole 1", raDeg = 10.0, decDeg = 88.0, mosaicId = "m", mosaicName = "Pole"),
            TargetConfig(name = "Pole 2", raDeg = 50.0, decDeg = 88.0, mosaicId = "m", mosaicName = "Pole"),
        )) }
        model.useCatalog(Regex("""^(M|NGC)\s*(\d+)$"""))
        val site = SeasonPlanner.Site(model.location, model.twilight, model.minAltitudeDeg, model.horizon, model.nightDate)
        // Five targets give four groups, because the two Pole panels fall into one group.
        val groups = model.bookings().groupBy { it.checkOut ?: it.name }.values.toList()
        val keys = groups.map { SeasonPlanner.createCacheKey(it, it, site) }
        // The builder runs in the runBlocking scope and returns a map from cache key to season
        // end, read below in key order.
        val ends = runBlocking { TargetGroupMapBuilder(keys, groups, site)(this) }
        assertEquals(
            listOf("never sets", "never up", "ends Apr 5", "never sets"),
            keys.map { SeasonPlanner.describeEnd(ends.getValue(it), LocalDate.of(2025, 1, 10)) },
        )
    }
}
