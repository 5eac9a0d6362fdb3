package com.taldarix.nightfront.ui

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * The site recorded in the plan file that sits next to a given file.
 */
data class LastPlannedSite(
    val siteId: String?,
    val latitude: Double,
    val longitude: Double,
    val source: String?
) {

    companion object {
        /** Reads the site from `NightFrontPlan.json` in [file]'s folder; null when missing, unreadable or incomplete. */
        fun loadFrom(file: File?): LastPlannedSite? = runCatching {
            // absoluteFile lets a bare relative name still have a parent folder. runCatching
            // catches read or parse exceptions, which give null.
            val dir = file?.absoluteFile?.parentFile ?: return null
            val planFile = File(dir, "NightFrontPlan.json").takeIf { it.isFile } ?: return null
            val root = Json.parseToJsonElement(planFile.readText()) as? JsonObject ?: return null
            // Both coordinates are required; a missing or non-numeric one gives null.
            val latitude = (root["NightFrontSiteLatitude"] as? JsonPrimitive)?.doubleOrNull ?: return null
            val longitude = (root["NightFrontSiteLongitude"] as? JsonPrimitive)?.doubleOrNull ?: return null
            // The value is kept only when it is a JSON string; any other type gives null.
            val siteId = (root["NightFrontSiteId"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            val source = (root["NightFrontSiteSource"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            LastPlannedSite(siteId, latitude, longitude, source)
        }.getOrNull()
    }

}
