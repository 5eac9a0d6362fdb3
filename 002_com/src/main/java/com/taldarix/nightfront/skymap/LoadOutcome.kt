/*
 * Possible results of a load; only Panels carries data, a MosaicExtent grid, and the other four
 * are singletons.
 */
package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.discovery.MosaicExtent

sealed interface LoadOutcome {
    data object Fits : LoadOutcome
    data class Panels(val grid: MosaicExtent) : LoadOutcome
    data object TooSmall : LoadOutcome
    data object TooLarge : LoadOutcome
    data object Unknown : LoadOutcome
}
