/*
 * Describes this computer inside a shared store: a validated slug, a hostname and an optional
 * install id. createForThisComputer fills all three from HostIdentity and gives it a lambda that
 * lists store states in the factory folder.
 */
package com.taldarix.nightfront.store

import com.taldarix.nightfront.model.HostIdentity

data class StoreComputer(
    val slug: String,
    val name: String,
    val installId: String? = null
) {
    init {
        // An empty slug, or one with uppercase or other characters, throws
        // IllegalArgumentException.
        require(SLUG_PATTERN.matches(slug)) { "a store computer's slug is [a-z0-9_-] only, not '$slug'" }
    }

    companion object {

        val SLUG_PATTERN = Regex("[a-z0-9_-]+")

        fun createForThisComputer(): StoreComputer {
            val folder = LocalStore.FACTORY.folder
            return StoreComputer(
                slug = HostIdentity.resolveSharedStoreName(slugs = { StoreFolders.listStoreStates(folder) }),
                name = HostIdentity.getResolvedHostname(),
                installId = HostIdentity.loadOrCreateComputerId(HostIdentity.getConfigDir()) { }
            )
        }
    }
}
