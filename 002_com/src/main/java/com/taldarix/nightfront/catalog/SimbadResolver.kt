/*
 * Resolves a name to a DeepSkyObject, checking SimbadCache before querying SimbadClient. A fetched
 * record is stored under the normalized query and, if different, under the normalized SIMBAD main
 * identifier, so later lookups by either name hit the cache. convert takes catalog and number from
 * main identifiers shaped like "NGC 224" and otherwise uses catalog SIMBAD with id 0.
 */
package com.taldarix.nightfront.catalog

import com.taldarix.nightfront.model.DeepSkyObject
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/**
 * Resolves deep-sky object names via SIMBAD, caching the results.
 */
class SimbadResolver(
    private val client: SimbadClient,
    private val cache: SimbadCache,
) {
    /** Resolves [query] to a [DeepSkyObject]. Cache-first; falls back to a SIMBAD query. */
    suspend fun resolve(query: String): DeepSkyObject? {
        val primaryKey = SimbadCache.normalizeName(query)

        cache.getRecord(primaryKey)?.let { cached ->
            logger.debug("SIMBAD cache hit: '{}'", query)
            return convert(cached)
        }

        logger.info("SIMBAD resolving: '{}'", query)
        // Failed or empty lookups are not cached, so the next call queries SIMBAD again.
        val record = client.queryRecord(query) ?: return null
        cache.putRecord(primaryKey, record)
        val mainKey = SimbadCache.normalizeName(record.mainId)
        if (mainKey != primaryKey) cache.putRecord(mainKey, record)
        logger.info(
            "SIMBAD resolved '{}' → {} (RA={}°, Dec={}°)",
            query, record.mainId, "%.3f".format(record.raDeg), "%.3f".format(record.decDeg)
        )
        return convert(record)
    }

    companion object {
        /**
         * Anchored, with at least one whitespace: "M 31" matches, but "M31" and "NGC 224A" do not.
         */
        val catalogIdPattern = Regex("""^(NGC|IC|M)\s+(\d+)$""")

        private val logger: Logger = LogManager.getLogger(SimbadResolver::class.java)

        /**
         * Wires a default SimbadClient to a new SimbadCache.
         */
        fun createResolver() = SimbadResolver(SimbadClient(), SimbadCache())

        /** Converts a [SimbadRecord] to a [DeepSkyObject], taking catalog and number from the main identifier. */
        private fun convert(record: SimbadRecord): DeepSkyObject {
            val match = catalogIdPattern.find(record.mainId.trim())
            val catalog: String
            val objectId: Int
            if (match != null) {
                catalog = match.groupValues[1]
                objectId = match.groupValues[2].toInt()
            } else {
                catalog = "SIMBAD"
                objectId = 0
            }

            // The V magnitude is preferred, with B used only when V is null; both stay available
            // separately.
            val mag = record.vMag ?: record.bMag
            return DeepSkyObject(
                catalog = catalog,
                id = objectId,
                name = record.mainId,
                raDeg = record.raDeg,
                decDeg = record.decDeg,
                type = record.otype,
                magnitude = mag,
                sizeArcmin = record.sizeArcmin,
                simbadMainId = record.mainId,
                vMag = record.vMag,
                bMag = record.bMag,
            )
        }
    }
}
