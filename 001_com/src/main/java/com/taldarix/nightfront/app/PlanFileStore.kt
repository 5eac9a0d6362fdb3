package com.taldarix.nightfront.app

import kotlinx.serialization.json.Json
import java.io.File
import kotlin.io.path.exists

object PlanFileStore {
    private val seasonalJson = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    private val longRangeJson = Json {
        prettyPrint = true
        encodeDefaults = true
    }

    /**
     * For example, "m31.fits" maps to "m31.seasonal-plan.json" in the same directory, and with the
     * [siteId] "dark" (a site other than home) to "m31.seasonal-plan.dark.json".
     */
    fun seasonalPlanPath(file: File, siteId: String? = null): File =
        File(file.parentFile, "${file.nameWithoutExtension}.seasonal-plan${siteId?.let { ".$it" }.orEmpty()}.json")

    /** The seasonal plan files beside [file]: "m31.seasonal-plan.json" and its "m31.seasonal-plan.<name>.json" siblings, by name. */
    fun listPlanFiles(file: File): List<File> {
        val prefix = "${file.nameWithoutExtension}.seasonal-plan."
        return file.absoluteFile.parentFile?.listFiles { f -> f.isFile && f.name.startsWith(prefix) && f.name.endsWith(".json") }
            ?.sortedBy { it.name }.orEmpty()
    }

    /** Each seasonal plan file beside [file], by its name, with its text. */
    fun exportPlans(file: File): Map<String, String> = listPlanFiles(file).associate { it.name to it.readText() }

    private fun longRangePlanPath(file: File): File = File(file.parentFile, "${file.nameWithoutExtension}.longrange-plan.json")

    fun save(file: File, seasonalPlan: SeasonalPlanFile, siteId: String? = null) {
        val seasonalPlanFile = seasonalPlanPath(file, siteId)
        seasonalPlanFile.writeText(seasonalJson.encodeToString(SeasonalPlanFile.serializer(), seasonalPlan))
    }

    fun load(file: File, siteId: String? = null): SeasonalPlanFile? {
        // The seasonal file is preferred, and the long-range file with the same base name is used
        // only when it is absent (for the home site's plan: the long-range file names no site).
        val seasonalPlanFile = seasonalPlanPath(file, siteId).takeIf { it.toPath().exists() }
            ?: longRangePlanPath(file).takeIf { siteId == null && it.toPath().exists() }

        if (seasonalPlanFile == null) return null

        // A missing, unreadable or malformed file yields null rather than throwing.
        return runCatching {
            longRangeJson.decodeFromString(SeasonalPlanFile.serializer(), seasonalPlanFile.readText())
        }.getOrNull()
    }
}
