/*
 * Checks that a mosaic has at least one column and row and that overlap lies in [0,1).
 * CatalogEntry.fieldExtent then computes the mosaic's width and height in degrees from the
 * exposure scale derived from the optics, and the result is returned as a MosaicExtent.
 */
package com.taldarix.nightfront.discovery

import com.taldarix.nightfront.astro.CatalogEntry
import com.taldarix.nightfront.model.ImagingOptics

/** Builds the angular extent of a column-by-row mosaic for the given optics. */
object MosaicFactory {
    fun mosaic(
        optics: ImagingOptics,
        columns: Int,
        rows: Int,
        overlap: Double,
    ): MosaicExtent {
        require(columns >= 1 && rows >= 1) { "A mosaic needs at least one column and one row" }
        require(overlap >= 0.0 && overlap < 1.0) { "Overlap must be in [0,1)" }
        val (widthDeg, heightDeg) = CatalogEntry.fieldExtent(
            columns,
            rows,
            CatalogEntry.Offset.Fixed(overlap),
            CatalogEntry.Bounds.ExposureScaleFactory.create(optics),
        )
        return MosaicExtent(columns, rows, widthDeg, heightDeg)
    }
}
