/*
 * Closed set of panel states: four stateless singletons, or Panels carrying a PanelGrid.
 */
package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.discovery.PanelGrid

sealed interface PanelStatus {
    /**
     * Each data object also gets a readable toString.
     */
    data object TooLarge : PanelStatus
    data object Fits : PanelStatus
    data object TooSmall : PanelStatus
    data object Unknown : PanelStatus
    /** Panel overlay of [grid]. */
    data class Panels(val grid: PanelGrid) : PanelStatus
}
