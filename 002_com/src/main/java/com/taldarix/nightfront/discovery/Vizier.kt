package com.taldarix.nightfront.discovery

import com.taldarix.nightfront.catalog.MirrorQueue
import com.taldarix.nightfront.catalog.VizierMirrors
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.Locale

/**
 * Reads whole VizieR tables as tab-separated text (`asu-tsv`), each row with its J2000 position in
 * degrees as `_RAJ2000`/`_DEJ2000`. The mirrors are tried in [MirrorQueue] order; the system
 * property `nightfront.vizier.url` replaces them with one base URL.
 */
class Vizier(
    private val client: HttpClient,
    mirrors: List<String> = System.getProperty("nightfront.vizier.url")?.let(::listOf) ?: VizierMirrors.mirrors,
) {
    class VizierException(message: String, cause: Throwable? = null) : Exception(message, cause)

    private val queue = MirrorQueue(mirrors)

    /**
     * The rows of table [source] within [radiusDeg] of a J2000 position in degrees, with [columns];
     * each [constraints] entry is a column and its VizieR condition, such as `"Vmag" to "<12.00"`.
     */
    suspend fun queryCatalog(
        source: String,
        columns: List<String>,
        raDeg: Double,
        decDeg: Double,
        radiusDeg: Double,
        constraints: Map<String, String> = emptyMap(),
    ): List<Map<String, String>> {
        val cone = mapOf(
            "-c" to String.format(Locale.ROOT, "%.6f %+.6f", raDeg, decDeg),
            "-c.eq" to "J2000",
            "-c.rd" to String.format(Locale.ROOT, "%.6f", radiusDeg),
        )
        return query(source, columns, cone + constraints)
    }

    /** The rows of table [source] with [columns]; throws [VizierException] when no mirror answers with a table. */
    suspend fun query(source: String, columns: List<String>, extra: Map<String, String> = emptyMap()): List<Map<String, String>> {
        var last: Exception? = null
        for (mirror in queue.candidates()) {
            try {
                val response = client.get(mirror.trimEnd('/') + "/viz-bin/asu-tsv") {
                    parameter("-source", source)
                    parameter("-out", columns.joinToString(","))
                    parameter("-out.add", "_RAJ2000,_DEJ2000")
                    parameter("-oc.form", "dec")
                    parameter("-out.max", "unlimited")
                    extra.forEach { (name, value) -> parameter(name, value) }
                }
                if (!response.status.isSuccess()) throw VizierException("VizieR returned ${response.status} for $source")
                val rows = parseTable(response.bodyAsText(), source)
                queue.promote(mirror)
                return rows
            } catch (e: VizierException) {
                // A rejected query is the same on every mirror.
                if (e.message?.startsWith("VizieR returned") != true) throw e
                queue.demote(mirror)
                last = e
            } catch (e: java.io.IOException) {
                queue.demote(mirror)
                last = e
            }
        }
        throw last as? VizierException ?: VizierException("no VizieR mirror answered for $source", last)
    }
}
