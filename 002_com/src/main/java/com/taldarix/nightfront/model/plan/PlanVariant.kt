package com.taldarix.nightfront.model.plan

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * One named plan version.
 *
 * Unavailable filter ids are optional, and absent means none. The optional fields are
 * omitted unless present.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class PlanVariant(
    val id: String,
    val name: String,
    val plan: ManualPlan,
    val origin: PlanOrigin,
    val createdAtUtc: String,

    val editedSinceGenerated: Boolean = false,

    /**
     * The site this plan was generated for. Null → element omitted.
     */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val madeForSiteId: String? = null,

    /**
     * Filters not loadable when the plan was saved. Null → element omitted.
     */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val unavailableFilters: List<String>? = null,

    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val from326: From326? = null,
) {
    /**
     * Null reads as an empty set and duplicate ids collapse. Having no backing field, this is not
     * serialized.
     */
    val unavailableFilterIds: Set<String>
        get() = unavailableFilters.orEmpty().toSet()

    companion object {
        const val planRevision: Int = ManualPlan.STABLE_SIZE

        /** Sorted list of the set, or null when the set is empty. */
        fun Set<String>.toSortedListOrNull(): List<String>? {
            val sorted = sorted()
            // An empty set gives null rather than an empty list, so the field stays omitted and
            // round-trips back through unavailableFilterIds as an empty set.
            return sorted.takeIf { it.isNotEmpty() }
        }
    }
}
