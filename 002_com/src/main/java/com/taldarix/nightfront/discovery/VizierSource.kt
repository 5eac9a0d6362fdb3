package com.taldarix.nightfront.discovery

/**
 * One secondary VizieR catalog and how to convert a row into a [CatalogObject].
 * [toCatalogObject] receives the row (column -> value) plus its J2000 RA/Dec.
 */
data class VizierSource(
  val catalog: String,
  val label: String,
  val source: String,
  val columns: List<String>,
  private val otype: String,
  val toCatalogObject: (row: Map<String, String>, ra: Double, dec: Double) -> CatalogObject?,
)
