/*
 * A feature row from schema_feature; StoreMetaQueries.allFeatures builds one for each row it
 * reads.
 */
package com.taldarix.nightfront.schema

data class SchemaFeature(
    val name: String,
    val addedIn: String,
) {
    override fun toString(): String = "Schema_feature(name=$name, added_in=$addedIn)"
}
