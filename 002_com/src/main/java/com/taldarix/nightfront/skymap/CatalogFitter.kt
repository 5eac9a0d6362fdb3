package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.discovery.CatalogObject
import com.taldarix.nightfront.discovery.FramingPlanner
import com.taldarix.nightfront.model.ImagingOptics

/**
 * Decides how a catalog object fits a specific rig. Objects without a finite,
 * positive major axis get an unknown tint.
 */
object CatalogFitter {
    fun fit(catalogObject: CatalogObject, optics: ImagingOptics, sizeFilter: SizeFilter): CatalogFitResult {
        // A null, NaN, infinite, zero or negative major axis yields Unknown, with no grid and no
        // fill.
        val major = catalogObject.majorAxisArcmin
            ?.takeIf { it.isFinite() && it > 0.0 }
            ?: return CatalogFitResult(LoadOutcome.Unknown, null, null)

        val minor = catalogObject.minorAxisArcmin
        // One plan limited to a single frame, one allowed up to the filter's grid size.
        val single = FramingPlanner.plan(optics, major, minor, maxPanels = 1)
        // coerceAtLeast(1) means a zero or negative maxGrid still allows one frame.
        val tiled = FramingPlanner.plan(optics, major, minor, maxPanels = sizeFilter.maxGrid.coerceAtLeast(1))

        // Order matters. An object below minFill in one frame is TooSmall, even if it would tile.
        // TooLarge means the fill is still above 1.0 at the largest allowed grid.
        val tint = when {
            single.bestExposureScore < sizeFilter.minFill -> LoadOutcome.TooSmall
            tiled.bestExposureScore > 1.0 -> LoadOutcome.TooLarge
            tiled.grid.cellCount > 1 -> LoadOutcome.Panels(tiled.grid)
            else -> LoadOutcome.Fits
        }

        return CatalogFitResult(
            tint = tint,
            bestGrid = tiled.grid,
            singleFill = single.bestExposureScore,
        )
    }
}
