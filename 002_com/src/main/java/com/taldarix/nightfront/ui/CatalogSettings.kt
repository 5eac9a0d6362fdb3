package com.taldarix.nightfront.ui

import com.taldarix.nightfront.discovery.CatalogStar
import com.taldarix.nightfront.discovery.DetectionClassifier
import com.taldarix.nightfront.discovery.LocalCatalogAttempt
import com.taldarix.nightfront.discovery.LocalCatalogSearch
import com.taldarix.nightfront.processing.DefaultProcessorFactory
import com.taldarix.nightfront.processing.PixInsightCatalogSearch
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

/** The local star catalogs a comparison-star check tries first: PixInsight's, once its location is set. */
object CatalogSettings {
    /** PixInsight's catalog ids under the names the check reports them by. */
    private val sourceIds = mapOf("gaia-dr3-bvr" to "pi-gaia-bvr", "apass-dr10" to "pi-apass10")

    /** PixInsight's catalog search for a build of [appVersion], or null while PixInsight's location is not set. */
    fun forVersion(appVersion: String): LocalCatalogSearch? {
        val exe = ProcessingSettingsStore.getPixInsightPath()?.let { Path.of(it) } ?: return null
        return LocalCatalogSearch { raDeg, decDeg, radiusDeg, maxVmag ->
            val context = currentCoroutineContext()
            val answers = PixInsightCatalogSearch.search(
                exe, PixInsightCatalogSearch.Cone(raDeg, decDeg, radiusDeg, maxVmag), PixInsightCatalogSearch.catalogs,
                Files.createTempDirectory("nightfront-catalogs"), DefaultProcessorFactory, Instant.now().toString(), appVersion,
                isCancelled = { !context.isActive },
            )
            answers.map { answer ->
                val source = sourceIds[answer.catalog] ?: answer.catalog
                LocalCatalogAttempt(
                    source,
                    answer.stars?.map {
                        CatalogStar(DetectionClassifier.formatCoordinates(it.raDeg, it.decDeg), it.raDeg, it.decDeg, it.vMag, it.bMag?.let { b -> b - it.vMag }, source)
                    },
                    answer.failure, answer.filesNotSet, answer.filesTotal,
                )
            }
        }
    }
}
