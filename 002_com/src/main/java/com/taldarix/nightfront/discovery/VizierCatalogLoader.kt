/*
 * Builds the discovery catalog in three stages. It downloads the OpenNGC CSV files as the core
 * list, then queries each secondary VizieR source in turn, then merges all the lists. Progress is
 * reported through a step/total callback. The PN source triggers an extra diameter query, and that
 * index fills the objects' axis fields.
 */
package com.taldarix.nightfront.discovery

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.prepareGet
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

/**
 * Default [CatalogFetcher]: downloads the OpenNGC core catalog, queries each
 * secondary catalog from VizieR in turn, and merges the results onto the core
 * catalog.
 */
class VizierCatalogLoader(
  private val client: HttpClient = HttpClient(CIO),
  private val vizier: Vizier = Vizier(client),
) : CatalogFetcher {

  override suspend fun fetch(onProgress: (Int, Int, String) -> Unit): CatalogFetchResult {
    // Counts one step for OpenNGC, one per catalog and one for the diameter query; three catalogs
    // give 5.
    val total = 1 + catalogs.size + 1 // OpenNGC + catalogs + diameters
    var step = 0
    val rowsLoaded = LinkedHashMap<String, Int>()

    // Download the core NGC/IC catalog from OpenNGC.
    onProgress(step, total, "OpenNGC")
    val core = fetchAllLines()
    rowsLoaded["OpenNGC"] = core.size
    onProgress(++step, total, "OpenNGC")

    // Query the secondary catalogs sequentially.
    var pnIndex: Map<String, Double> = emptyMap()
    val secondary = buildList<List<CatalogObject>> {
      for (it in catalogs) {
        onProgress(step, total, it.label)
        val rows = vizier.query(it.source, it.columns)
        if (it.catalog == "PN") {
          onProgress(step, total, "Planetary nebula diameters")
          // Runs before the rows are mapped, so pnIndex is filled when the PN objects are built;
          // step++ counts this stage without reporting it separately.
          pnIndex = DiameterIndex.indexDiametersByPng(vizier.query("V/84/diam", DiameterIndex.diameterKeys))
          step++
        }
        // Rows whose RA or Dec is missing or unparseable, or that the source's converter rejects,
        // are dropped, so rowsLoaded counts kept objects only.
        val objects = rows.mapNotNull { row ->
          val ra = row["_RAJ2000"]?.toDoubleOrNull() ?: return@mapNotNull null
          val dec = row["_DEJ2000"]?.toDoubleOrNull() ?: return@mapNotNull null
          val obj = it.toCatalogObject(row, ra, dec) ?: return@mapNotNull null
          if (it.catalog == "PN") {
            // Looks up the trimmed PNG id and divides the indexed value by 60, so 30 becomes 0.5;
            // an unknown id gives null for both axes.
            val d = row["PNG"]?.trim()?.let { id -> pnIndex[id] }?.let { s -> s / 60.0 }
            obj.copy(majorAxisArcmin = d, minorAxisArcmin = d)
          } else obj
        }
        rowsLoaded[it.label] = objects.size
        onProgress(++step, total, it.label)
        add(objects)
      }
    }

    // The core list comes first in the merge input.
    val merged = CatalogMerger.mergeAll(listOf(core) + secondary)
    return CatalogFetchResult(merged.objects, merged.report, rowsLoaded)
  }

  private suspend fun fetchAllLines(): List<CatalogObject> {
    // Core catalog = NGC/IC objects from OpenNGC.
    val all = mutableListOf<CatalogObject>()
    // Any non-success status throws and aborts the whole fetch.
    for (url in SOURCE_URLS) {
      val response = client.prepareGet { url(url); method = HttpMethod.Get }.execute()
      if (!response.status.isSuccess()) {
        throw Vizier.VizierException("OpenNGC returned ${response.status} for $url")
      }
      all += OpenNgcParser.parse(response.bodyAsText())
    }
    return all
  }

/**
 * When the nightfront.openngc.url property is set, it replaces the base while keeping the file
 * name, so base "m/" yields "m/NGC.csv".
 */
companion object {
    /** OpenNGC CSV files (main database and addendum), the core objects. */
    private val SOURCE_URLS = listOf(
      "https://raw.githubusercontent.com/mattiaverga/OpenNGC/master/database_files/NGC.csv",
      "https://raw.githubusercontent.com/mattiaverga/OpenNGC/master/database_files/addendum.csv",
    ).map { url -> System.getProperty("nightfront.openngc.url")?.let { it.trimEnd('/') + "/" + url.substringAfterLast('/') } ?: url }
  }
}
