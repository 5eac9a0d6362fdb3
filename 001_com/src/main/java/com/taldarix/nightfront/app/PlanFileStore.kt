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
     * For example, "m31.fits" maps to "m31.seasonal-plan.json" in the same directory.
     */
    fun seasonalPlanPath(file: File): File = File(file.parentFile, "${file.nameWithoutExtension}.seasonal-plan.json")

    private fun longRangePlanPath(file: File): File = File(file.parentFile, "${file.nameWithoutExtension}.longrange-plan.json")

    fun save(file: File, seasonalPlan: SeasonalPlanFile) {
        val seasonalPlanFile = seasonalPlanPath(file)
        seasonalPlanFile.writeText(seasonalJson.encodeToString(SeasonalPlanFile.serializer(), seasonalPlan))
    }

    fun load(file: File): SeasonalPlanFile? {
        // The seasonal file is preferred, and the long-range file with the same base name is used
        // only when it is absent.
        val seasonalPlanFile = seasonalPlanPath(file).takeIf { it.toPath().exists() }
            ?: longRangePlanPath(file).takeIf { it.toPath().exists() }

        if (seasonalPlanFile == null) return null

        // A missing, unreadable or malformed file yields null rather than throwing.
        return runCatching {
            longRangeJson.decodeFromString(SeasonalPlanFile.serializer(), seasonalPlanFile.readText())
        }.getOrNull()
    }
}
