package com.taldarix.nightfront.skymap

/**
 * A byte-bounded, thread-safe LRU cache: entries are evicted least-recently-used once the summed
 * [sizeOf] exceeds [maxBytes]. A bigger entry than the whole cap is kept (evicting everything else);
 * [onEvict] fires as entries are thrown out, so a cache holding an on-disk file can delete it when
 * evicted.
 *
 * [onEvict] is invoked after the internal lock is released.
 */
class LruCache<K : Any, V : Any>(
    maxBytes: Long,
    private val sizeOf: (V) -> Long,
    private val onEvict: (K, V) -> Unit,
) {
    init {
        require(maxBytes > 0) { "The cap must be positive" }
    }

    private var maxBytes: Long = maxBytes

    private val lock = Any()

    /** access-ordered: read and write promote an entry to most-recently-used. */
    private val map = LinkedHashMap<K, V>(16, 0.75f, true)
    private var currentBytes = 0L

    operator fun get(key: K): V? = synchronized(lock) { map[key] }

    /** Like [get], but does NOT promote the entry to most-recently-used. */
    fun peek(key: K): V? = synchronized(lock) { map.entries.firstOrNull { it.key == key }?.value }

    /** The cached keys, least-recently-used first. */
    fun keys(): List<K> = synchronized(lock) { map.keys.toList() }

    /**
     * Stores [value] under [key] unless a value is already cached for it, returning whichever value is
     * present afterwards. A [value] discarded here is not passed to [onEvict], so the caller must
     * dispose/delete its own copy.
     */
    fun getOrPut(key: K, value: V): V {
        val (actual, evicted) = synchronized(lock) {
            val existing = map[key]
            // The existing value is kept and promoted; the offered value is neither stored nor
            // counted.
            if (existing != null) return@synchronized existing to emptyList<Pair<K, V>>()
            map[key] = value
            currentBytes += sizeOf(value)
            val gone = mutableListOf<Pair<K, V>>()
            // The new entry is the most recent, so the loop reaches it last. Cap 100 holding 30
            // and 40, inserting 90: 160 drops to 130, then 90. Inserting 150 instead evicts both
            // and stays at 150.
            evictTo(protect = key, into = gone)
            value to gone
        }
        // Callbacks run outside the lock, so slow work such as deleting a file does not block
        // other callers.
        for ((k, v) in evicted) onEvict(k, v)
        return actual
    }

    /** Evicts least-recently-used entries into [into] until the cache is at most [maxBytes]. Eviction
     *  stops on reaching [protect], if given, so a just-inserted entry is not evicted. */
    private fun evictTo(protect: K?, into: MutableList<Pair<K, V>>) {
        val iterator = map.entries.iterator()
        while (currentBytes > maxBytes && iterator.hasNext()) {
            val eldest = iterator.next()
            if (protect != null && eldest.key == protect) break
            // sizeOf must return the same value as at insertion, or currentBytes drifts from the
            // true total.
            currentBytes -= sizeOf(eldest.value)
            into.add(eldest.key to eldest.value)
            iterator.remove()
        }
    }

    /** Removes [key] if cached, notifying [onEvict]; returns whether something was removed. */
    fun remove(key: K): Boolean {
        val removed = synchronized(lock) {
            val value = map.remove(key) ?: return@synchronized null
            currentBytes -= sizeOf(value)
            value
        }
        if (removed == null) return false
        onEvict(key, removed)
        return true
    }
}
