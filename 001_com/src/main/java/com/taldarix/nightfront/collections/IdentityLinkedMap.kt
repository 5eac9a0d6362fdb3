package com.taldarix.nightfront.collections

import java.util.ConcurrentModificationException

/**
 * A mutable map that keys on referential equality (`===`) and keeps insertion order.
 *
 * Keys and values live in parallel arrays in insertion order. Small maps are searched by a
 * linear scan; past [LINEAR_SCAN_LIMIT] entries an open-addressing index over the keys'
 * identity hashes is built and rebuilt as the map grows or shrinks.
 */
internal class IdentityLinkedMap<K : Any, V : Any> : AbstractMutableMap<K, V>() {
    /**
     * Both arrays start as the shared empty array. put replaces them through copyOf before the
     * first write, so the shared array is never written.
     */
    private var keyArray: Array<Any?> = EMPTY_KEYS
    private var valueArray: Array<Any?> = EMPTY_KEYS
    override var size = 0
        private set

    /** Open-addressing table mapping identity-hash slots to `index + 1` (`0` = empty). Power-of-two. */
    private var hashIndex = EMPTY_INDEX

    /** Bumped by every structural mutation so iterators and entries can fail fast. */
    private var modCount = 0
    /**
     * The entries view is cached here, but keys builds a new view on each call.
     */
    private var entrySet: MutableSet<MutableMap.MutableEntry<K, V>>? = null

    override fun isEmpty(): Boolean = size == 0

    override fun containsKey(key: K): Boolean = indexOf(key) >= 0

    override operator fun get(key: K): V? {
        val index = indexOf(key)
        if (index < 0) return null
        @Suppress("UNCHECKED_CAST")
        return valueArray[index] as V
    }

    /**
     * Replacing the value of an existing key leaves modCount and insertion order unchanged, so
     * open iterators and entries stay valid.
     */
    override fun put(key: K, value: V): V? {
        val existing = indexOf(key)
        if (existing >= 0) {
            val old = valueArray[existing]
            valueArray[existing] = value
            @Suppress("UNCHECKED_CAST")
            return old as V?
        }
        if (size == keyArray.size) {
            // Capacity grows 0, 8, 16, 32, and so on.
            val grown = if (size == 0) MIN_CAPACITY else size * 2
            keyArray = keyArray.copyOf(grown)
            valueArray = valueArray.copyOf(grown)
        }
        keyArray[size] = key
        valueArray[size] = value
        size++
        modCount++
        when {
            // The index is built on the ninth entry. rehash then sizes it to 64, the first power
            // of two at least 9 × 4 = 36.
            hashIndex.isEmpty() -> if (size > LINEAR_SCAN_LIMIT) rehash()
            // ~2× headroom keeps probe chains short; past it, rebuild for the new size.
            size * 2 > hashIndex.size -> rehash()
            else -> insertIndex(size - 1)
        }
        return null
    }

    override fun remove(key: K): V? {
        val index = indexOf(key)
        return if (index < 0) null else removeAt(index)
    }

    /**
     * Removal shifts the tail left. Every stored index past the removed one goes stale, so the
     * whole index is rebuilt. Once built, the index stays even when size falls back to eight or
     * fewer.
     */
    private fun removeAt(index: Int): V? {
        @Suppress("UNCHECKED_CAST")
        val old = valueArray[index] as V?
        val moved = size - index - 1
        if (moved > 0) {
            System.arraycopy(keyArray, index + 1, keyArray, index, moved)
            System.arraycopy(valueArray, index + 1, valueArray, index, moved)
        }
        size--
        keyArray[size] = null
        // The shift leaves a duplicate reference in the last slot, so it is nulled to release it.
        valueArray[size] = null
        modCount++
        if (hashIndex.isNotEmpty()) rehash()
        return old
    }

    /**
     * The arrays keep their capacity. Lookups return to a linear scan until size again passes
     * LINEAR_SCAN_LIMIT.
     */
    override fun clear() {
        keyArray.fill(null, 0, size)
        valueArray.fill(null, 0, size)
        size = 0
        hashIndex = EMPTY_INDEX
        modCount++
    }

    /**
     * Locate [key] by `===`: a linear scan while there is no hash index, otherwise linear probing
     * from the mixed identity hash. Returns `-1` when the key is absent.
     */
    private fun indexOf(key: Any?): Int {
        if (hashIndex.isEmpty()) {
            for (index in 0 until size) if (keyArray[index] === key) return index
            return -1
        }
        val mask = hashIndex.size - 1
        var slot = mix(System.identityHashCode(key)) and mask
        // This always ends, because rehash keeps the table at most half full, so an empty slot
        // exists.
        while (true) {
            val stored = hashIndex[slot]
            // Index entries are never deleted one at a time, since removal rebuilds them. An empty
            // slot therefore proves the key is absent, and no tombstones are needed.
            if (stored == 0) return -1
            if (keyArray[stored - 1] === key) return stored - 1
            slot = (slot + 1) and mask
        }
    }

    private fun rehash() {
        var capacity = MIN_HASH_CAPACITY
        // The table becomes the smallest power of two that is at least 32 and at least four times
        // size.
        while (capacity < size * 4) capacity = capacity shl 1
        // A table of the same size is cleared and reused instead of reallocated.
        if (hashIndex.size == capacity) hashIndex.fill(0) else hashIndex = IntArray(capacity)
        for (index in 0 until size) insertIndex(index)
    }

    private fun insertIndex(index: Int) {
        val mask = hashIndex.size - 1
        var slot = mix(System.identityHashCode(keyArray[index])) and mask
        // The caller guarantees a free slot, because the table is kept at most half full.
        while (hashIndex[slot] != 0) slot = (slot + 1) and mask
        hashIndex[slot] = index + 1
    }

    // Not cached: every call returns a new live view whose removals go through [removeAt].
    override val keys: MutableSet<K>
        get() = object : AbstractMutableSet<K>() {
            override val size: Int get() = this@IdentityLinkedMap.size

            override fun add(element: K): Boolean =
                throw UnsupportedOperationException("add through put()")

            override fun contains(element: K): Boolean = indexOf(element) >= 0

            override fun remove(element: K): Boolean {
                val index = indexOf(element)
                if (index < 0) return false
                removeAt(index)
                return true
            }

            override fun clear() = this@IdentityLinkedMap.clear()

            override fun iterator(): MutableIterator<K> =
                KeyIterator(this@IdentityLinkedMap.entries.iterator())
        }

    /**
     * Every call returns the same instance. Each iterator starts from the modCount current when it
     * is created.
     */
    override val entries: MutableSet<MutableMap.MutableEntry<K, V>>
        get() {
            entrySet?.let { return it }
            val set = object : AbstractMutableSet<MutableMap.MutableEntry<K, V>>() {
                override val size: Int get() = this@IdentityLinkedMap.size

                override fun add(element: MutableMap.MutableEntry<K, V>): Boolean =
                    throw UnsupportedOperationException("add through put()")

                override fun iterator(): MutableIterator<MutableMap.MutableEntry<K, V>> =
                    EntryIterator()
            }
            entrySet = set
            return set
        }

    /** [MutableIterator] over the [entries] view; remove goes through [removeAt] so identity is honored. */
    private inner class EntryIterator : MutableIterator<MutableMap.MutableEntry<K, V>> {
        private var nextIndex = 0
        private var lastReturned = -1
        private var expectedModCount = modCount

        /**
         * This does not check modCount, so a concurrent change surfaces on the next call to next()
         * instead.
         */
        override fun hasNext(): Boolean = nextIndex < size

        override fun next(): MutableMap.MutableEntry<K, V> {
            if (modCount != expectedModCount) throw ConcurrentModificationException()
            if (nextIndex >= size) throw NoSuchElementException()
            // Each call makes a new IdentityEntry bound to this position.
            lastReturned = nextIndex++
            return IdentityEntry(lastReturned)
        }

        override fun remove() {
            if (lastReturned < 0) {
                throw IllegalStateException("next() has not been called, or remove() already was")
            }
            if (modCount != expectedModCount) throw ConcurrentModificationException()
            removeAt(lastReturned)
            // The tail shifted left by one: push the cursor back to re-read the entry that moved in.
            nextIndex = lastReturned
            lastReturned = -1
            // removeAt bumped modCount, so the iterator resyncs to avoid failing on its own
            // removal.
            expectedModCount = modCount
        }
    }

    /** A live view onto one slot, fail-fast on structural modification so a stashed entry can't read a neighbor. */
    private inner class IdentityEntry(private val index: Int) : MutableMap.MutableEntry<K, V> {
        /**
         * Any insert of a new key, removal or clear invalidates this entry. Replacing a value does
         * not.
         */
        private val expectedModCount = modCount

        private fun checkModification() {
            if (modCount != expectedModCount) {
                throw ConcurrentModificationException(
                    "map entry used after the map was structurally modified",
                )
            }
        }

        override val key: K
            get() {
                checkModification()
                @Suppress("UNCHECKED_CAST")
                return keyArray[index] as K
            }

        override val value: V
            get() {
                checkModification()
                @Suppress("UNCHECKED_CAST")
                return valueArray[index] as V
            }

        override fun setValue(newValue: V): V {
            checkModification()
            @Suppress("UNCHECKED_CAST")
            val old = valueArray[index] as V
            valueArray[index] = newValue
            return old
        }

        /** Identity hash of the key, XOR the value's hash. */
        override fun hashCode(): Int = System.identityHashCode(key) xor (value?.hashCode() ?: 0)

        /** Equal to any entry holding the same key instance and an equal value. */
        override fun equals(other: Any?): Boolean =
            other is Map.Entry<*, *> && other.key === key && other.value == value

        /**
         * This reads through the checked getters, so it throws once the map has changed
         * structurally.
         */
        override fun toString(): String = "$key=$value"
    }

    /** A `keys`-view iterator that rides the live [EntryIterator], so removal reuses its identity + fail-fast discipline. */
    private inner class KeyIterator(
        private val iterator: MutableIterator<MutableMap.MutableEntry<K, V>>,
    ) : MutableIterator<K> {
        override fun hasNext(): Boolean = iterator.hasNext()

        /**
         * The key is read right away, while the entry is still valid.
         */
        override fun next(): K = iterator.next().key

        /**
         * This follows the same rules as EntryIterator.remove: one call per next(), and it fails
         * fast.
         */
        override fun remove() = iterator.remove()
    }

    private companion object {
        private val EMPTY_KEYS: Array<Any?> = arrayOfNulls<Any>(0)
        private val EMPTY_INDEX = IntArray(0)

        // First size of the key and value arrays.
        const val MIN_CAPACITY = 8

        // Up to this many entries, lookups scan linearly instead of building a hash index.
        const val LINEAR_SCAN_LIMIT = 8

        // Smallest size of the hash index.
        const val MIN_HASH_CAPACITY = 32

        // Folds the high bits of the identity hash into the low bits that the table masks.
        fun mix(h: Int): Int = h xor (h ushr 16)
    }
}
