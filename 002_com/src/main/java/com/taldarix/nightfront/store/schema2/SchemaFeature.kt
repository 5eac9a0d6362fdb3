/*
 * Holds one schema_feature row: a feature name and the version string it was added in. Equality
 * and hashing use both fields.
 */
package com.taldarix.nightfront.store.schema2

data class Schema_feature(
    val name: String,
    val added_in: String
) {    override fun toString(): String {
        return "Schema_feature(name=$name, added_in=$added_in)"
    }
    override fun hashCode(): Int {
        // Starts at zero and folds each field with multiplier 31, so equal pairs always hash
        // alike.
        var ret: Int = 0
        ret = 31 * ret + name.hashCode()
        ret = 31 * ret + added_in.hashCode()
        return ret
    }
    override fun equals(other: Any?): Boolean {
        if (this === other)  return true
        if (other !is Schema_feature)  return false
        if (this.name != other.name)  return false
        if (this.added_in != other.added_in)  return false
        return true
    }

}
