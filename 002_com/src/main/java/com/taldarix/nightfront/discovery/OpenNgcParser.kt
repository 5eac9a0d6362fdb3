/*
 * Turns semicolon-separated OpenNGC text into a list of CatalogObject. Blank lines are dropped,
 * and the first remaining line must match the eight expected column names. Each later line is then
 * split and its fields are read by fixed position through the CatalogValueParser helpers. Rows
 * that are too short, have a skipped type, have unparseable coordinates or have a blank name are
 * dropped without error.
 */
package com.taldarix.nightfront.discovery

/** Parses the semicolon-separated OpenNGC catalog. Reads columns by position after a required
 * header check. */
object OpenNgcParser {
    class ColumnLayoutException(message: String) : Exception(message)

    private val columns =
        listOf("Name", "Type", "RA", "Dec", "Const", "MajAx", "MinAx", "PosAng")
    private val skipTypes = setOf("Dup", "NonEx")

    fun parse(dat: String): List<CatalogObject> {
        val lines = dat.lineSequence().filter(String::isNotBlank).iterator()
        if (!lines.hasNext()) return emptyList()

        val header = lines.next().split(';').take(columns.size).map(String::trim)
        /**
         * The lazy message block throws ColumnLayoutException itself, so callers get that type
         * instead of IllegalStateException. Only the first eight header fields are compared, so
         * extra trailing columns still pass.
         */
        check(header == columns) {
            val message = "OpenNGC column layout changed — expected $columns, found $header. " +
                "The parser reads fields by position, so continuing would silently mis-assign every one."
            throw ColumnLayoutException(message)
        }

        val out = ArrayList<CatalogObject>(14_000)
        while (lines.hasNext()) {
            val f = lines.next().split(';')
            // The highest index read is 28, for common names, so any row with fewer than 29 fields
            // is skipped.
            if (f.size < 29) continue
            val type = f[1].trim()
            if (type in skipTypes) continue
            val ra = CatalogValueParser.parseRa(f[2]) ?: continue
            val dec = CatalogValueParser.parseDec(f[3]) ?: continue
            val name = CatalogValueParser.normalizeName(f[0].trim())
            if (name.isBlank()) continue

            val identifiers = buildList {
                // The Messier field has its leading zeros stripped, so "031" becomes "M 31". The
                // comma-separated entries of field 27 are appended after it.
                f[23].trim().takeIf(String::isNotBlank)?.let { add("M ${it.trimStart('0')}") }
                f[27].split(',').forEach { id -> id.trim().takeIf(String::isNotBlank)?.let(::add) }
            }
            // Catalog is "IC" only when the normalized name starts with "IC"; every other name,
            // including non-NGC ones, gets "NGC".
            out += CatalogObject(
                catalog = if (name.startsWith("IC")) "IC" else "NGC",
                designation = name,
                commonName = f[28].split(',').firstOrNull()?.trim()?.takeIf(String::isNotBlank),
                raDeg = ra,
                decDeg = dec,
                otype = type.ifBlank { "Other" },
                vMag = CatalogValueParser.parseDoubleOrNull(f[9]),
                bMag = CatalogValueParser.parseDoubleOrNull(f[8]),
                majorAxisArcmin = CatalogValueParser.parseDoubleOrNull(f[5]),
                minorAxisArcmin = CatalogValueParser.parseDoubleOrNull(f[6]),
                positionAngleDeg = CatalogValueParser.parseDoubleOrNull(f[7]),
                surfaceBrightness = CatalogValueParser.parseDoubleOrNull(f[13]),
                identifiers = identifiers,
                morphology = f[14].trim().takeIf(String::isNotBlank),
            )
        }
        return out
    }
}
