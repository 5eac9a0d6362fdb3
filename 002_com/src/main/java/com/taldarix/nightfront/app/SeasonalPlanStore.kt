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

    /** A tab's reads and writes of the seasonal plans beside its config. */
    class StoreSession {
        /** True when the last [save] could not write its plan. */
        var saveFailed = false
            private set

        /** The plan of the site [siteId] (null: the home or only site) beside [file]; null when none can be read. */
        fun load(file: File, siteId: String?): SeasonalPlanFile? = PlanFileStore.load(file, siteId)

        /** Writes [plan] beside [file] (none: it fails) as the plan of the site [siteId] (null: the home or only site). */
        fun save(file: File?, plan: SeasonalPlanFile, siteId: String?) {
            saveFailed = file == null || runCatching { PlanFileStore.save(file, plan, siteId) }.isFailure
        }
    }

    /**
     * The plan of the site [siteId] of [file], whose plan file is told apart from the home site
     * [homeSiteId]'s (the plain one); [autoAccept], as in [syncPlans], changes nothing here.
     */
    fun resolvePlan(file: File, homeSiteId: String, siteId: String, autoAccept: Boolean, session: StoreSession): SeasonalPlanFile? =
        session.load(file, siteId.takeIf { it != homeSiteId })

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
