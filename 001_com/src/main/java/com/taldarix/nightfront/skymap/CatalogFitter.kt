package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.discovery.CacheLookup
import com.taldarix.nightfront.discovery.CatalogObject
import com.taldarix.nightfront.model.ImagingOptics

/**
 * Catalog object vs the selected rig for mosaic recommendation.
 */
object CatalogFitter {
    /**
     * Fit a [catalogObject] against [rig]'s optics and mosaic constraint, returning
     * the map's tint, the best candidate panel grid and the single-frame fill. A
     * missing or non-positive reference extent degrades to UNKNOWN.
     */
    fun fit(catalogObject: CatalogObject, rig: ImagingOptics, range: RangeLimit): CatalogFitResult {
        val referenceExtentDeg = catalogObject.referenceExtentDeg
            ?.takeIf { it.isFinite() && it > 0.0 }
            ?: return CatalogFitResult(PanelStatus.Unknown, null, null)

        // The single-frame lookup uses rangeMinimum 1. Its fill judges whether the object is too
        // small, whatever the panel limit.
        val single = CacheLookup.find(
            rig = rig,
            referenceExtentDeg = referenceExtentDeg,
            overlapFraction = catalogObject.overlapFraction,
            rangeMinimum = 1,
        )
        val singleFill = single.fillRatio

        // A zero or negative maxPanels becomes 1, so the panelled lookup always asks for at least
        // one frame.
        val feasible = range.maxPanels.coerceAtLeast(1)
        val panelled = CacheLookup.find(
            rig = rig,
            referenceExtentDeg = referenceExtentDeg,
            overlapFraction = catalogObject.overlapFraction,
            rangeMinimum = feasible,
        )
        // Order matters. TooSmall is checked first against the single frame. TooLarge means even
        // the widest allowed grid overfills, above 1.0.
        val tint = when {
            singleFill < range.limit -> PanelStatus.TooSmall
            panelled.fillRatio > 1.0 -> PanelStatus.TooLarge
            panelled.bestGrid.panelCount > 1 -> PanelStatus.Panels(panelled.bestGrid)
            else -> PanelStatus.Fits
        }
        return CatalogFitResult(tint, panelled.bestGrid, singleFill)
    }
}
