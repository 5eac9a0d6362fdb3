package com.taldarix.nightfront.catalog

/**
 * The order in which to try a list of mirrors: a mirror that answered moves to the front, one
 * that failed moves to the back, so later queries start with the mirror that last worked.
 */
class MirrorQueue(mirrors: List<String>) {
    private val order = ArrayDeque(mirrors.distinct())

    /** The mirrors in the order to try them now. */
    @Synchronized
    fun candidates(): List<String> = order.toList()

    /** [mirror] answered: try it first next time. */
    @Synchronized
    fun promote(mirror: String) {
        if (order.remove(mirror)) order.addFirst(mirror)
    }

    /** [mirror] failed: try it last next time. */
    @Synchronized
    fun demote(mirror: String) {
        if (order.remove(mirror)) order.addLast(mirror)
    }

    companion object {
        /** The capability bit that a mirror rotation provides. */
        const val CAPABILITIES: Int = 1
    }
}
