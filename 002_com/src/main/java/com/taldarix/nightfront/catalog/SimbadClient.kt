/*
 * Looks up one SIMBAD object by identifier: queryRecord builds an ADQL query joining the basic,
 * ident and allfluxes tables, sends it with form parameters asking for CSV through TapClient, and
 * parses the reply with parseRecord. parseRecord finds columns by their lowercased header names,
 * so column order does not matter, and splitCsvLine splits each row. Any exception, an empty or
 * markup reply, or a reply without a data row gives null.
 */
package com.taldarix.nightfront.catalog

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.http.parameters

/** Thin HTTP client that looks up objects in SIMBAD with ADQL queries. */
class SimbadClient(private val client: HttpClient = ClientFactory.createHttpClient()) {

    private val requester = TapClient(client)

    suspend fun queryRecord(query: String): SimbadRecord? {
        // The return inside this inline lambda leaves queryRecord directly, so the null at the end
        // is reached only when the request or parsing throws.
        runCatching {
            val params = parameters {
                append("REQUEST", "doQuery")
                append("LANG", "ADQL")
                append("FORMAT", "text/csv")
                append("query", buildAdql(query))
            }
            val csv = requester.send(params)
            return parseRecord(csv)
        }.onFailure { e ->
            System.err.println("SIMBAD query failed for '$query': ${e.message}")
        }
        return null
    }

    private fun buildAdql(name: String): String {
        // Doubling single quotes keeps the name inside the ADQL string literal, e.g. Barnard's
        // Star becomes 'Barnard''s Star'.
        val escaped = name.replace("'", "''")
        return """
            SELECT b.main_id, b.ra, b.dec, b.otype, b.galdim_majaxis, af.B, af.V
            FROM   basic AS b
            JOIN   ident AS i  ON i.oidref  = b.oid
            LEFT JOIN allfluxes AS af ON af.oidref = b.oid
            WHERE  i.id = '$escaped'
        """.trimIndent()
    }

    private fun parseRecord(csv: String): SimbadRecord? {
        val text = csv.trim()
        // A body starting with '<' is treated as markup rather than CSV and yields null.
        if (text.startsWith("<") || text.isEmpty()) return null
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        // A header plus at least one data row is needed; rows after the first data row are
        // ignored.
        if (lines.size < 2) return null

        val columns = splitCsvLine(lines[0]).map { it.trim().lowercase() }
        val values = splitCsvLine(lines[1])
        if (values.size < columns.size) return null

        fun columnValue(name: String): String? {
            val index = columns.indexOf(name)
            if (index < 0 || index >= values.size) return null
            // Blank cells become null, so optional fields fall back to their defaults below.
            return values[index].trim().takeIf { it.isNotEmpty() }
        }

        // main_id, ra and dec are required, and a missing or non-numeric value rejects the record;
        // otype defaults to empty, while magnitudes and size stay null.
        val mainId = columnValue("main_id") ?: return null
        val ra = columnValue("ra")?.toDoubleOrNull() ?: return null
        val dec = columnValue("dec")?.toDoubleOrNull() ?: return null
        val otype = columnValue("otype") ?: ""
        val vMag = columnValue("v")?.toDoubleOrNull()
        val bMag = columnValue("b")?.toDoubleOrNull()
        val size = columnValue("galdim_majaxis")?.toDoubleOrNull()

        return SimbadRecord(
            mainId = mainId,
            raDeg = ra,
            decDeg = dec,
            otype = otype,
            vMag = vMag,
            bMag = bMag,
            sizeArcmin = size,
        )
    }

    /** Splits one CSV line, honouring quoted fields and doubled-quote escaping. */
    private fun splitCsvLine(line: String): List<String> {
        val result = mutableListOf<String>()
        var field = StringBuilder()
        var inQuotes = false
        var i = 0
        while (i < line.length) {
            val ch = line[i]
            when {
                // Inside quotes a doubled quote adds one quote, so "a""b" yields a"b.
                ch == '"' && inQuotes && i + 1 < line.length && line[i + 1] == '"' -> {
                    field.append('"'); i += 2
                }
                ch == '"' -> { inQuotes = !inQuotes; i++ }
                ch == ',' && !inQuotes -> { result.add(field.toString()); field = StringBuilder(); i++ }
                else -> { field.append(ch); i++ }
            }
        }
        // The last field is added after the loop, so a,,b gives [a, "", b] and an empty line gives
        // one empty field.
        result.add(field.toString())
        return result
    }

    companion object ClientFactory {
        fun createHttpClient(): HttpClient = HttpClient(CIO)
    }
}
