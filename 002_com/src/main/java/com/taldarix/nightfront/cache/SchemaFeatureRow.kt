/*
 * A feature name and the version text it was added in.
 */
package com.taldarix.nightfront.cache

data class SchemaFeatureRow(
    val name: String,
    val addedIn: String,
) {
    override fun toString(): String = "Schema_feature(name=$name, added_in=$addedIn)"
}
