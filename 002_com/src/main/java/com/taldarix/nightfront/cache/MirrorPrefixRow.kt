/*
 * A mirror name paired with its header JSON, printed with column names.
 */
package com.taldarix.nightfront.cache

data class MirrorPrefixRow(
    val name: String,
    val headerJson: String,
) {
    override fun toString(): String = "MirrorsWithPrefix(name=$name, header_json=$headerJson)"
}
