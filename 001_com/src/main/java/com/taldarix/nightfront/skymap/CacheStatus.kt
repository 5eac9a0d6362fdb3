/*
 * Models cache state as none, present with a CellIndex, or unavailable.
 */
package com.taldarix.nightfront.skymap

sealed interface CacheStatus {
    data object None : CacheStatus
    class Present(val info: CellIndex) : CacheStatus
    data object Unavailable : CacheStatus
}
