package com.taldarix.nightfront.ninalog

/** How a moon view is bound to a profile. */
class MoonBinding(
    /** Profile name; null when there is none. */
    val profileName: String?,
    /** Whether the binding goes by filter only. */
    val byFilterOnly: Boolean = false
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MoonBinding) return false

        // Two bindings are equal only when both the profile name and the filter-only flag match; a
        // null name equals only null.
        if (profileName != other.profileName) return false
        if (byFilterOnly != other.byFilterOnly) return false

        return true
    }

    override fun hashCode(): Int {
        // Kotlin's nullable hashCode gives 0 for a null profile name.
        var result = profileName.hashCode()
        result = 31 * result + byFilterOnly.hashCode()
        return result
    }

    override fun toString(): String {
        return "MoonBinding(profileName=$profileName, byFilterOnly=$byFilterOnly)"
    }
}
