/*
 * Answers cone searches around a sky position from several catalogs: VizieR tables give field
 * stars and known variables, one SIMBAD ADQL query gives both at once, and an optional local
 * source is passed through. The two remote helpers share the HttpClient given to the constructor.
 * SIMBAD's CSV reply is split by splitCsvLine and read by header name through findCell. A star is
 * also listed as a variable when its otype is in the code set.
 */
package com.taldarix.nightfront.discovery

import com.taldarix.nightfront.catalog.TapClient
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.http.ParametersBuilder
import io.ktor.http.parameters
import java.util.Locale

class StarCatalogClient(
    private val client: HttpClient,
    private val nearbySource: LocalCatalogSearch?,
) : CandidateSource {
    private val vizier = Vizier(client)
    private val simbad = TapClient(client)

    override suspend fun findRecords(
        raDeg: Double,
        decDeg: Double,
        radiusDeg: Double,
        maxVmag: Double,
    ): List<CatalogStar> {
        // The magnitude limit is sent as a "<" constraint formatted with Locale.ROOT so the
        // decimal separator is always a dot, e.g. maxVmag 12.5 becomes "<12.50".
        return vizier.queryCatalog(
            "II/336/apass9",
            listOf("Vmag", "B-V"),
            raDeg,
            decDeg,
            radiusDeg,
            mapOf("Vmag" to String.format(Locale.ROOT, "<%.2f", maxVmag)),
        ).mapNotNull { row ->
            val starRa = row["_RAJ2000"]?.trim()?.toDoubleOrNull() ?: return@mapNotNull null
            val starDec = row["_DEJ2000"]?.trim()?.toDoubleOrNull() ?: return@mapNotNull null
            // The designation is built from the coordinates, not taken from a catalog name column.
            CatalogStar(
                designation = DetectionClassifier.formatCoordinates(starRa, starDec),
                raDeg = starRa,
                decDeg = starDec,
                vMag = row["Vmag"]?.trim()?.toDoubleOrNull(),
                bMinusV = row["B-V"]?.trim()?.toDoubleOrNull(),
                source = "apass9",
            )
        }
    }

    override suspend fun findNearby(raDeg: Double, decDeg: Double, radiusDeg: Double): List<KnownVariable> =
        vizier.queryCatalog("B/vsx/vsx", listOf("Name"), raDeg, decDeg, radiusDeg)
            .mapNotNull { row ->
                val varRa = row["_RAJ2000"]?.trim()?.toDoubleOrNull() ?: return@mapNotNull null
                // A row without a Name column still yields a variable, with an empty name.
                val varDec = row["_DEJ2000"]?.trim()?.toDoubleOrNull() ?: return@mapNotNull null
                KnownVariable(row["Name"]?.trim().orEmpty(), varRa, varDec)
            }

    /** Runs an ADQL cone search on SIMBAD and parses the CSV answer. */
    override suspend fun findBest(
        raDeg: Double,
        decDeg: Double,
        radiusDeg: Double,
        maxVmag: Double,
    ): SimbadCone {
        // Centre and radius use six decimals and a dot separator, e.g. 10.5, -3.25, 0.1 becomes
        // "10.500000, -3.250000, 0.100000".
        val circle = String.format(Locale.ROOT, "%.6f, %.6f, %.6f", raDeg, decDeg, radiusDeg)
        val query = "SELECT b.main_id, b.ra, b.dec, b.otype, af.B, af.V " +
            "FROM basic AS b JOIN allfluxes AS af ON af.oidref = b.oid " +
            "WHERE CONTAINS(POINT('ICRS', b.ra, b.dec), CIRCLE('ICRS', $circle)) = 1 " +
            "AND af.V < ${String.format(Locale.ROOT, "%.2f", maxVmag)}"
        // The request carries MAXREC 20000, which matches the row limit parseSimbadTable checks.
        val table = simbad.query(parameters { appendQueryParams(query, this) })
        return parseSimbadTable(table)
    }

    /**
     * Without a local source this returns an empty list rather than failing.
     */
    override suspend fun findAll(
        raDeg: Double,
        decDeg: Double,
        radiusDeg: Double,
        maxVmag: Double,
    ): List<LocalCatalogAttempt> =
        nearbySource?.findCatalogs(raDeg, decDeg, radiusDeg, maxVmag) ?: emptyList()

    companion object {
        // Only exact, case-sensitive matches of a row's otype count as variable.
        private val OTYPE_CODES = setOf(
            "V*", "V*?", "Ir*", "Er*", "Er?", "Ro*", "Ro?", "Pu*", "Pu?", "RR*", "RR?",
            "Ce*", "cC*", "WV*", "WV?", "RV*", "RV?", "Mi*", "Mi?", "LP*", "LP?", "dS*",
            "SX*", "gD*", "bC*", "bC?", "EB*", "EB?", "El*", "BY*", "BY?", "RS*", "RS?",
            "CV*", "CV?", "No*", "No?", "RC*", "RC?", "Or*", "TT*", "TT?", "a2*", "a2?",
            "Fl*",
        )

        fun createHttpClient() = HttpClient(CIO)

        val otypeCodes: Set<String> get() = OTYPE_CODES

        /**
         * Parses SIMBAD's CSV answer. Columns are looked up by their
         * lowercased header name, not by position.
         */
        fun parseSimbadTable(text: String): SimbadCone {
            val csv = text.trim()
            // A blank reply or one starting with "<", such as an XML or HTML page, is rejected
            // before any parsing.
            if (csv.isEmpty() || csv.startsWith("<")) {
                throw IllegalStateException("SIMBAD did not answer with a table")
            }
            val lines = csv.lines().map(String::trim)
            val rows = lines.filter(String::isNotEmpty)
            // After the trim above, at least one non-blank line remains, so rows.first() is the
            // header.
            val header = splitCsvLine(rows.first()).map { it.trim().lowercase(Locale.ROOT) }
            val body = rows.drop(1)
            // Reaching 20000 data rows means the MAXREC cap may have cut the answer, so even
            // exactly 20000 rows is refused.
            if (body.size >= 20000) {
                throw IllegalStateException("SIMBAD's answer was cut at 20000 rows")
            }
            val stars = ArrayList<CatalogStar>()
            val variables = ArrayList<KnownVariable>()
            for (line in body) {
                val cells = splitCsvLine(line)
                // Rows without a name or numeric coordinates are skipped.
                val name = header.findCell(cells, "main_id") ?: continue
                val ra = header.findCell(cells, "ra")?.toDoubleOrNull() ?: continue
                val dec = header.findCell(cells, "dec")?.toDoubleOrNull() ?: continue
                val vMag = header.findCell(cells, "v")?.toDoubleOrNull()
                val bMag = header.findCell(cells, "b")?.toDoubleOrNull()
                // Runs of whitespace in the identifier collapse to one space.
                val names = Regex("\\s+").replace(name, " ")
                // B-V is derived only when both magnitudes are present, e.g. B 10.8 and V 10.2
                // give about 0.6.
                stars += CatalogStar(
                    designation = names,
                    raDeg = ra,
                    decDeg = dec,
                    vMag = vMag,
                    bMinusV = if (bMag != null && vMag != null) bMag - vMag else null,
                    source = "simbad",
                )
                // A missing otype gives null, which is never in the set.
                if (header.findCell(cells, "otype") in OTYPE_CODES) {
                    variables += KnownVariable(names, ra, dec)
                }
            }
            return SimbadCone(stars, variables)
        }

        /** Splits one CSV line, honouring quoted cells and doubled quotes. */
        private fun splitCsvLine(line: String): List<String> {
            val cells = ArrayList<String>()
            val cell = StringBuilder()
            var inQuotes = false
            var index = 0
            while (index < line.length) {
                val c = line[index]
                when {
                    // Inside quotes, a doubled quote yields one literal quote and the extra index
                    // step skips its partner.
                    c == '"' && inQuotes && index + 1 < line.length && line[index + 1] == '"' -> {
                        cell.append('"')
                        index++
                    }
                    // Quote characters that open or close a cell are not kept.
                    c == '"' -> inQuotes = !inQuotes
                    c == ',' && !inQuotes -> {
                        cells.add(cell.toString())
                        cell.clear()
                    }
                    else -> cell.append(c)
                }
                index++
            }
            // The last cell is added after the loop, so "a,b," gives three cells and an empty line
            // gives one empty cell.
            cells.add(cell.toString())
            return cells
        }

        // Returns null when the header lacks the name, the row is too short, or the cell is blank;
        // duplicate header names resolve to the first.
        private fun List<String>.findCell(cells: List<String>, name: String): String? {
            val index = indexOf(name)
            if (index < 0 || index >= cells.size) {
                return null
            }
            return cells[index].trim().takeIf { it.isNotEmpty() }
        }

        private fun appendQueryParams(query: String, builder: ParametersBuilder) {
            // These are the synchronous TAP query parameters, asking for CSV output.
            builder.append("REQUEST", "doQuery")
            builder.append("LANG", "ADQL")
            builder.append("FORMAT", "text/csv")
            builder.append("MAXREC", "20000")
            builder.append("query", query)
        }
    }
}
