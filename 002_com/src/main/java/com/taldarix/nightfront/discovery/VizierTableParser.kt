package com.taldarix.nightfront.discovery

/**
 * Parses tab-separated VizieR output: comment lines (leading `#`), a column-name header row,
 * a dashes row and the data rows. A service-level rejection (`<?xml ... ERROR`) is surfaced as
 * an explicit error rather than a misleading "no rows".
 */
fun parseTable(body: String, query: String): List<Map<String, String>> {
    // A rejected query comes back as a VOTable whose INFO carries value="ERROR" — without
    // this branch it would surface as a misleading "no rows" answer.
    if (body.trimStart().startsWith("<?xml")) {
        val byAttribute = Regex("value=\"ERROR\">([^<]*)").find(body)?.groupValues?.get(1)?.trim()
        val message = byAttribute ?: "unknown error"
        throw Vizier.VizierException("VizieR rejected the query for $query: $message")
    }
    // Blank and "#" lines are removed before indexing, so the positions below count only the
    // remaining lines.
    val dataLines = body.lineSequence().filter { it.isNotBlank() && !it.startsWith("#") }.toList()
    val dashesIndex = dataLines.indexOfFirst { line -> line.isNotEmpty() && line.all { it == '-' || it == '\t' } }
    // Covers a missing dashes row (-1) and one with fewer than two lines above it.
    if (dashesIndex < 2) {
        // Without a table, VizieR may report the failure in "#INFO ... Error=" lines.
        val errorInfo = body.lineSequence()
            .map(String::trim)
            .filter { it.startsWith("#INFO") && it.contains("Error=") }
            .map { it.substringAfter("Error=").trim() }
            .filter { it.isNotEmpty() && !it.startsWith("--") && !it.startsWith("Report from") }
            .toList()
        if (errorInfo.isNotEmpty()) {
            throw Vizier.VizierException("VizieR reported an error for $query: ${errorInfo.first()}")
        }
        throw Vizier.VizierException("VizieR did not answer with a table for $query")
    }
    // Column names are two lines above the dashes; the line between is not read.
    val columns = dataLines[dashesIndex - 2].split('\t').map(String::trim)
    return dataLines.drop(dashesIndex + 1).mapNotNull { line ->
        val cells = line.split('\t')
        // Short rows are dropped, and cells beyond the column count are ignored.
        if (cells.size < columns.size) return@mapNotNull null
        // With duplicate column names, the later cell wins.
        columns.indices.associate { i -> columns[i] to cells[i].trim() }
    }
}
