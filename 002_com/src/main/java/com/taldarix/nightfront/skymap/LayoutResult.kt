/*
 * Outcome of laying out a frame: either the placed field frame, or a refusal with its reason.
 */
package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.astro.CatalogEntry.FieldFrame

sealed interface LayoutResult {
    data class Laid(val frame: FieldFrame) : LayoutResult
    data class Refused(val reason: String) : LayoutResult
}
