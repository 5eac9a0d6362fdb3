package com.taldarix.nightfront.app

import kotlinx.serialization.json.Json
import java.io.File

/**
 * The seasonal plans kept beside a config file: "<stem>.seasonal-plan.json" and one
 * "<stem>.seasonal-plan.<site id>.json" per site of the config.
 */
object SeasonalPlanStore {
    private val configJson = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /** The seasonal plan files beside [file], as [PlanFileStore.listPlanFiles] lists them. */
    fun listPlanFiles(file: File): List<File> = PlanFileStore.listPlanFiles(file)

    /** The ids of the sites the config [file] lists; empty when it lists none or cannot be read. */
    fun readSiteIds(file: File): List<String> = runCatching {
        configJson.decodeFromString(SessionConfig.serializer(), file.readText()).sites.orEmpty().mapNotNull { it.id }
    }.getOrDefault(emptyList())

    /**
     * Removes the site plans of [file] whose site is not in [referencedSiteIds]; the plan that
     * names no site stays.
     */
    fun syncPlans(file: File, autoAccept: Boolean, referencedSiteIds: Collection<String>) {
        val stem = "${file.nameWithoutExtension}.seasonal-plan"
        for (plan in listPlanFiles(file)) {
            // "m31.seasonal-plan.json" names no site; "m31.seasonal-plan.home.json" names "home".
            val siteId = plan.name.removeSuffix(".json").removePrefix(stem).removePrefix(".")
            if (siteId.isNotEmpty() && siteId !in referencedSiteIds) plan.delete()
        }
    }
}
