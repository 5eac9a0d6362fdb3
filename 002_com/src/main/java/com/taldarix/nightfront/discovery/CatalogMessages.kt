/*
 * Builds the user-facing text for catalog problems. Known PixInsight ids are turned into readable
 * names through describeCatalog, which the per-catalog messages reuse. A null cause falls back to
 * the exception's class name, then to "no answer". Numbers are formatted with Locale.ROOT, so the
 * decimal separator never follows the device locale.
 */
package com.taldarix.nightfront.discovery

import java.util.Locale

/**
 * Shared catalog-error wording.
 */
internal object CatalogMessages {
    /** Plain description for a PixInsight catalog id; other ids are returned as they are. */
    fun describeCatalog(id: String): String = when (id) {
        "pi-gaia-bvr" -> "PixInsight's Synthetic BVR catalog"
        "pi-apass10" -> "PixInsight's APASS DR10 catalog"
        else -> id
    }

    /**
     * One decimal place: a radius of 12.36 reads "12.4°".
     */
    fun fieldTooWideMessage(radiusDeg: Double): String =
        "the field is too wide to check (it reaches %.1f° from the host)".format(Locale.ROOT, radiusDeg)

    fun unreachableMessage(
        vizier: Throwable?, simbad: Throwable?, pixInsight: List<String>
    ): String {
        // Message first, then class name, then "no answer" when no throwable was given.
        fun text(t: Throwable?) = t?.message ?: t?.let { it::class.simpleName } ?: "no answer"
        // Each PixInsight note is added after "; ", and an empty list adds nothing.
        return "neither VizieR (${text(vizier)}) nor SIMBAD (${text(simbad)}) could be reached" +
            pixInsight.joinToString("") { "; $it" }
    }

    fun pixInsightUnavailableMessage(cause: Throwable?): String =
        "PixInsight's catalogs not used: ${cause?.message ?: cause?.let { it::class.simpleName } ?: "no answer"}"

    /**
     * Example: missing 2 of total 5 for "pi-apass10" reads "PixInsight's APASS DR10 catalog: 2 of
     * 5 …".
     */
    fun missingDatabasesMessage(id: String, missing: Int, total: Int): String =
        "${describeCatalog(id)}: $missing of $total database files not set in PixInsight, so stars may be missing"

    /** A catalog that was not used, with its cause. */
    fun notUsedMessage(id: String, cause: String?): String =
        "${describeCatalog(id)} not used: ${cause ?: "no answer"}"
}
