/*
 * Parsed image header data; instances is one mutable counter shared by all objects.
 */
package com.taldarix.nightfront.processing

data class RawHeader(
    val format: ImageFormat,
    val keywords: Map<String, String>,
    val properties: Map<String, String>,
    val imageTypeAttr: String?,
    val cfaPattern: String? = null
) {
    companion object {
        @JvmField
        var instances = 0
    }
}
