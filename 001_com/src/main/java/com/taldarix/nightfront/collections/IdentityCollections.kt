package com.taldarix.nightfront.collections

import java.util.Collections
import java.util.IdentityHashMap

/** Drop-in for `IdentityHashMap()` — referential equality by construction. */
fun <K : Any, V : Any> newIdentityMap(): MutableMap<K, V> = IdentityHashMap<K, V>()

/** Drop-in for `Collections.newSetFromMap(IdentityHashMap())`. */
fun <T : Any> newIdentitySet(): MutableSet<T> = Collections.newSetFromMap(IdentityHashMap<T, Boolean>())

/** Insertion-ordered map with referential equality on its keys. */
fun <K : Any, V : Any> newLinkedMap(): MutableMap<K, V> = IdentityLinkedMap()

/** The same factories, called as `IdentityCollections.newIdentityMap()`. */
object IdentityCollections {
    fun <K : Any, V : Any> newIdentityMap(): MutableMap<K, V> = com.taldarix.nightfront.collections.newIdentityMap()
}
