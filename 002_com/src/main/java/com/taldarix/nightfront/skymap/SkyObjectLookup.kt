package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.catalog.SimbadResolver
import com.taldarix.nightfront.discovery.CatalogLoader
import com.taldarix.nightfront.discovery.CatalogObject

/**
 * Resolves a name the user types to sky coordinates. The catalog's name index is
 * asked first. The [ObjectResolver] is asked only when the catalog does not know
 * the name.
 *
 * The index maps normalised names to catalog objects over three keys: the
 * designation (`M31`, `NGC0224`), common names, and the object's further
 * identifiers. Names normalise by letter/digit token runs, so `M 31`, `m31` and
 * `M031` share one key.
 */
class SkyObjectLookup internal constructor(
    private val catalogProvider: () -> List<CatalogObject>?,
    private val resolver: ObjectResolver,
) {
    /**
     * The source records whether the coordinates came from the catalog index or from the resolver.
     */
    enum class Source { CATALOG, SIMBAD }

    data class Result(
        val displayName: String,
        val raDeg: Double,
        val decDeg: Double,
        val source: Source,
        /** The matched catalog object; null when a resolver supplied the coordinates. */
        val obj: CatalogObject? = null,
    ) {
        /**
         * The object's major-axis size in degrees, or null when the object carries
         * no finite, positive measurement.
         */
        fun majorAxisDeg(): Double? {
            val arcmin = obj?.majorAxisArcmin ?: return null
            // Example: a 30 arcmin major axis gives 0.5 degrees.
            return if (arcmin.isFinite() && arcmin > 0) arcmin / 60.0 else null
        }
    }

    /** Null when neither the catalog nor the resolver knows the name (a miss, never an error). */
    fun lookup(name: String): Result? {
        val trimmed = name.trim()
        // Blank input misses without building the index or calling the resolver.
        if (trimmed.isEmpty()) return null
        // The catalog always wins over the resolver. The resolver gets the trimmed text, not the
        // normalised key.
        index()[normalize(trimmed)]?.let { return Result(it.displayName, it.raDeg, it.decDeg, Source.CATALOG, it) }
        return resolver.resolve(trimmed)?.let { Result(it.name, it.raDeg, it.decDeg, Source.SIMBAD) }
    }

    // The index is built on first use and then kept for the lifetime of this lookup.
    private val indexLazy = lazy { buildIndex() }
    /**
     * catalogProvider is called only once. If it yields null, the index stays empty for this
     * lookup's lifetime and every name goes to the resolver.
     */
    private fun index(): Map<String, CatalogObject> = indexLazy.value

    private fun buildIndex(): Map<String, CatalogObject> {
        val index = HashMap<String, CatalogObject>()
        // Two passes so no object's common name or identifiers outrank another
        // object's designation for the same key.
        val objects = catalogProvider() ?: emptyList()
        objects.forEach { obj ->
            val key = normalize(obj.designation)
            // A key already taken keeps the object seen first in catalog order. A name with no
            // letters or digits normalises to empty and is skipped.
            if (key.isNotEmpty()) index.putIfAbsent(key, obj)
        }
        objects.forEach { obj ->
            (listOfNotNull(obj.commonName) + obj.identifiers).forEach { alias ->
                val key = normalize(alias)
                // Aliases only fill keys still free, so they never displace a designation or an
                // earlier alias.
                if (key.isNotEmpty()) index.putIfAbsent(key, obj)
            }
        }
        return index
    }

    companion object {
        /** The production lookup: the cached catalog and the SIMBAD-backed [ObjectResolver]. */
        fun create(): SkyObjectLookup = SkyObjectLookup(
            catalogProvider = {
                CatalogLoader().loadCachedCatalog()?.objects
            },
            resolver = ObjectResolver.of(SimbadResolver.createResolver()),
        )

        private val TOKEN_PATTERN = Regex("\\p{L}+|\\d+")

        /**
         * Normalise a name to a comparison key: lowercase letter and digit token
         * runs in order, digit tokens stripped of leading zeros, joined with a
         * separator that survives digit-to-digit boundaries (NGC 5597 must not
         * collide with the unrelated NGC 55 + 97).
         */
        fun normalize(name: String): String = buildString {
            var previousWasDigit = false
            TOKEN_PATTERN.findAll(name.lowercase()).forEach { match ->
                val token = match.value
                val isDigit = token[0].isDigit()
                // Example: "NGC 5597" gives ngc5597, "NGC 55 97" gives ngc55-97, "M031" gives m31
                // and "000" gives 0. A letter run after digits gets no separator.
                if (isDigit && previousWasDigit) append('-')
                append(if (isDigit) token.trimStart('0').ifEmpty { "0" } else token)
                previousWasDigit = isDigit
            }
        }
    }
}
