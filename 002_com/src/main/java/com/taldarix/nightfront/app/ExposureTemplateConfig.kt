/*
 * Serializable named template holding an ordered list of filter settings.
 */
package com.taldarix.nightfront.app

import kotlinx.serialization.Serializable

@Serializable
data class ExposureTemplateConfig(
    val name: String,
    val filters: List<TemplateFilterConfig>,
)
