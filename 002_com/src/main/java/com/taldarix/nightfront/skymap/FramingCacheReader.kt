/*
 * Finds a tile-cache folder, parses its CacheInfo.xml into tiles and reports the outcome as one of
 * four result types. resolveCacheFolder prefers a non-blank configured path and otherwise looks
 * under the given local app-data directory. readCacheInfo checks that the folder and the XML file
 * exist before calling parseCacheInfo, and turns any parse exception into Unreadable. Each Image
 * element becomes a Tile or counts as skipped, and TileCache works out its valid flag once, when
 * it is built.
 */
package com.taldarix.nightfront.skymap

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/** Reads N.I.N.A.'s own framing-assistant tile cache. No network. */
internal object FramingCacheReader {
    /** `%LOCALAPPDATA%\NINA\FramingAssistantCache` when it exists. */
    internal fun findDefaultCacheFolder(localAppData: String?): File? {
        // A null or blank base returns null without touching the file system.
        if (localAppData.isNullOrBlank()) return null
        val candidate = File(File(localAppData, "NINA"), "FramingAssistantCache")
        return candidate.takeIf { it.isDirectory }
    }

    /** A configured path always wins; auto-detection fills gaps only. */
    internal fun resolveCacheFolder(configured: String?, localAppData: String? = System.getenv("LOCALAPPDATA")): File? =
        configured?.takeIf { it.isNotBlank() }?.let(::File) ?: findDefaultCacheFolder(localAppData)

    /** Full pipeline: folder -> parsed cache, or a human-readable reason. */
    internal fun readCacheInfo(folder: File): CacheResult =
        when {
            !folder.isDirectory -> CacheResult.FolderNotFound(folder)
            !File(folder, "CacheInfo.xml").isFile -> CacheResult.NoCacheInfo(folder)
            else ->
                try {
                    // use closes the stream even when parsing throws, so the catch below never
                    // leaves the file open.
                    FileInputStream(File(folder, "CacheInfo.xml")).use { parseCacheInfo(folder, it) }
                } catch (e: Exception) {
                    // Some exceptions carry no message, so the class name stands in as the reason.
                    CacheResult.Unreadable(folder, e.message ?: e.javaClass.simpleName)
                }
        }

    // XXE-hardened parser.
    internal fun parseCacheInfo(folder: File, stream: InputStream): CacheResult {
        val factory =
            DocumentBuilderFactory.newInstance().apply {
                setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
                // Any document that declares a DOCTYPE fails to parse, and readCacheInfo reports
                // that as Unreadable.
                setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
                isNamespaceAware = false
            }
        val document = factory.newDocumentBuilder().parse(stream)
        val imageNodes = document.getElementsByTagName("Image")
        val tiles = ArrayList<Tile>(imageNodes.length)
        var skipped = 0
        for (index in 0 until imageNodes.length) {
            // getElementsByTagName returns only elements, so this cast holds for every node.
            val tile = parseTile(folder, imageNodes.item(index) as Element)
            if (tile == null) {
                skipped++
            } else {
                tiles.add(tile)
            }
        }
        // A file with no usable Image elements still gives CacheFound, with an empty tile list.
        return CacheResult.CacheFound(TileCache(folder, tiles, skipped))
    }

    private fun parseTile(folder: File, element: Element): Tile? {
        val raHours = element.parseDoubleAttribute("RA") ?: return null
        val decDeg = element.parseDoubleAttribute("Dec") ?: return null
        val fovWDeg = element.parseDoubleAttribute("FoVW") ?: return null
        val fovHDeg = element.parseDoubleAttribute("FoVH") ?: return null
        val fileName = element.getAttribute("FileName").takeIf { it.isNotBlank() } ?: return null
        // Both ends of each range are accepted, so RA 24.0 passes, while a field of view of 0 is
        // rejected.
        if (raHours !in 0.0..24.0 || decDeg !in -90.0..90.0 || fovWDeg <= 0.0 || fovHDeg <= 0.0) return null
        // RA goes from hours to degrees and the field of view is divided by 60: RA 5.5 gives 82.5
        // and FoVW 90 gives 1.5. Rotation defaults to 0.0 when missing or unparsable.
        return Tile(
            id = element.getAttribute("Id"),
            raDeg = raHours * 15.0,
            decDeg = decDeg,
            rotationDeg = element.parseDoubleAttribute("Rotation") ?: 0.0,
            fovWidthDeg = fovWDeg / 60.0,
            fovHeightDeg = fovHDeg / 60.0,
            file = File(folder, fileName),
            source = element.getAttribute("Source"),
            name = element.getAttribute("Name"),
        )
    }

    /**
     * A missing attribute reads as "" and yields null; "NaN" parses to a number, so isFinite is
     * what rejects it.
     */
    private fun Element.parseDoubleAttribute(name: String): Double? =
        getAttribute(name).trim().toDoubleOrNull()?.takeIf { it.isFinite() }

    /**
     * Spaces are removed first, so "Northern Sky" matches, in any letter case.
     */
    private fun containsNorthernSky(text: String): Boolean = text.replace(" ", "").contains("northernsky", ignoreCase = true)
    private fun isNorthernSkyCache(folder: File, tiles: List<Tile>): Boolean =
        containsNorthernSky(folder.path) || tiles.any { containsNorthernSky(it.source) }

    internal data class Tile(
        private val id: String,
        val raDeg: Double,
        val decDeg: Double,
        val rotationDeg: Double,
        val fovWidthDeg: Double,
        val fovHeightDeg: Double,
        val file: File,
        val source: String,
        private val name: String,
    )

    internal class TileCache(
        val folder: File,
        val tiles: List<Tile>,
        /** `<Image>` nodes skipped (missing coords/file, out-of-range values). */
        private val skipped: Int,
    ) {
        /** True when the folder path or any tile source names the northern-sky set. */
        val valid: Boolean = isNorthernSkyCache(folder, tiles)
    }

    internal sealed interface CacheResult {
        data class CacheFound(val cache: TileCache) : CacheResult

        data class FolderNotFound(val folder: File) : CacheResult

        data class NoCacheInfo(val folder: File) : CacheResult

        data class Unreadable(val folder: File, val reason: String) : CacheResult
    }
}
