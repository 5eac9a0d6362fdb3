package com.taldarix.nightfront.app

import com.taldarix.nightfront.model.TargetCategory
import kotlin.comparisons.nullsLast

/**
 * Reservation-derived filtering, labelling and ordering for target lists.
 * Pure logic with no Android dependencies.
 */
object ReservationFilters {
    /** Names reserved by the given reservations, as the planner derives them. */
    fun reservedNames(reservations: List<ReservationConfig>?): Set<String> =
        TransitReservationPlanner.collectReservableKeys(reservations)

    /**
     * Names of targets with a reservable reservation that has a window start and
     * whose window has not ended yet at [nowEpochSec].
     */
    fun futureReservationNames(reservations: List<ReservationConfig>?, nowEpochSec: Long): Set<String> =
        (reservations ?: emptyList())
            .asSequence()
            .filter { it.kind in TransitReservationPlanner.reservableKinds }
            .mapNotNull { reservation ->
                val name = reservation.targetId ?: return@mapNotNull null
                // Only the start's presence matters: a reservation whose start is missing or
                // unparseable is dropped, though the parsed value is otherwise unused.
                parseEpochSecond(reservation.windowStartUtc) ?: return@mapNotNull null
                // A missing or unparseable end counts as Long.MIN_VALUE, so such a reservation is
                // never future; an end equal to now also counts as ended.
                if ((parseEpochSecond(reservation.windowEndUtc) ?: Long.MIN_VALUE) > nowEpochSec) {
                    name
                } else {
                    null
                }
            }
            .toSet()

    /** An item is filtered in when its switch is on or its name is among [filteredInNames]. */
    fun isFilteredIn(toggled: Boolean, name: String?, filteredInNames: Set<String>): Boolean =
        toggled || (name != null && name in filteredInNames)

    /** [isFilteredIn] applied to one item through its accessors. */
    private fun <T> matchesFilter(
        predicate: (T) -> Boolean,
        nameOf: (T) -> String?,
        filteredInNames: Set<String>,
        item: T,
    ): Boolean {
        return isFilteredIn(predicate(item), nameOf(item), filteredInNames)
    }

    /** Matches an item that is filtered in itself, or whose key is in [plannable]. */
    private fun <T> matchesFilterOrSet(
        keyOf: (T) -> String?,
        predicate: (T) -> Boolean,
        nameOf: (T) -> String?,
        filteredInNames: Set<String>,
        plannable: HashSet<String>,
        item: T,
    ): Boolean {
        if (matchesFilter(predicate, nameOf, filteredInNames, item)) return true
        val key: String? = keyOf(item)
        // An item without a key matches only through its own switch or name.
        return key != null && key in plannable
    }

    /**
     * Builds the matcher for one list, computed once per list rather than per item.
     * An item matches when it is filtered in by its switch or reserved name, or when
     * it shares its key (mosaic) with an item of the list that is filtered in.
     */
    fun <T> buildFilter(
        items: List<T>,
        predicate: (T) -> Boolean,
        nameOf: (T) -> String?,
        keyOf: (T) -> String?,
        reservations: List<ReservationConfig>?,
    ): (T) -> Boolean {
        val reserved = reservedNames(reservations)
        val filteredKeys = HashSet<String>()
        for (it in items) {
            if (matchesFilter(predicate, nameOf, reserved, it)) {
                // Items without a key can still match by themselves but never pull other items in
                // through a shared key.
                keyOf(it)?.let { k -> filteredKeys.add(k) }
            }
        }
        // The key set is fixed here; items outside the list still match through a key shared with
        // a filtered-in item of the list.
        return { item -> matchesFilterOrSet(keyOf, predicate, nameOf, reserved, filteredKeys, item) }
    }

    /** [buildFilter] for target configs: switched on by motion, named by target id, keyed by mosaic id. */
    fun buildTargetFilter(
        items: List<TargetConfig>,
        reservations: List<ReservationConfig>?,
    ): (TargetConfig) -> Boolean = buildFilter(
        items,
        { it.motion != null },
        { it.targetId },
        { it.mosaicId },
        reservations,
    )

    /** One list item's open times + display name for the window sort. */
    class ObservingWindow(val openStartEpochSec: Long?, val windowStartEpochSec: Long?, val name: String)

    /**
     * Type label for a list row: moving objects get their capitalised object class
     * ("Moving object" when it is missing or empty), planet transits get "Transit",
     * anything else has no label.
     */
    fun formatTypeLabel(isMovingObject: Boolean, objectClass: String?, isPlanet: Boolean): String? {
        if (isMovingObject) {
            // Null and empty both fall back to "Moving object"; any other class has only its first
            // letter uppercased, e.g. "comet" → "Comet".
            val title = when (objectClass) {
                null -> "Moving object"
                "comet", "asteroid" -> objectClass.replaceFirstChar { it.uppercase() }
                "" -> "Moving object"
                else -> objectClass.replaceFirstChar { it.uppercase() }
            }
            return "⏱ $title"
        }
        return if (isPlanet) "⏱ Transit" else null
    }

    /**
     * The earliest window start among the target's reservable reservations whose
     * window has not ended yet; null without a name or without such a reservation.
     */
    fun earliestStartFor(
        name: String?,
        reservations: List<ReservationConfig>?,
        nowEpochSec: Long,
    ): Long? {
        if (name == null) return null
        return (reservations ?: emptyList())
            .asSequence()
            .filter { isReservedFor(name, it) }
            .filter { endsAfter(nowEpochSec, it) }
            .mapNotNull { openStartOf(it) }
            .minOrNull()
    }

    /**
     * The target id must equal the name exactly; the comparison is case-sensitive.
     */
    private fun isReservedFor(name: String, reservation: ReservationConfig): Boolean =
        reservation.kind in TransitReservationPlanner.reservableKinds && reservation.targetId == name

    /**
     * Same end rule as futureReservationNames: a missing end never counts, and an end at exactly
     * now has ended.
     */
    private fun endsAfter(nowEpochSec: Long, reservation: ReservationConfig): Boolean =
        (parseEpochSecond(reservation.windowEndUtc) ?: Long.MIN_VALUE) > nowEpochSec

    /**
     * An unparseable start yields null and is dropped, so it never wins the minimum.
     */
    private fun openStartOf(reservation: ReservationConfig): Long? =
        parseEpochSecond(reservation.windowStartUtc)

    /**
     * Planned/active status overrides by list index. Items are grouped by key; a
     * group with a filtered-in item and no item with a plan gets ACTIVE when one of
     * its names has an unfinished reservation, else PLANNED, for every item whose
     * status differs. Nothing is overridden when nothing is reserved and no item is
     * switched on.
     */
    fun <T> planStatusByIndex(
        items: List<T>,
        predicate: (T) -> Boolean,
        nameOf: (T) -> String?,
        keyOf: (T) -> String?,
        statusOf: (T) -> TargetCategory,
        hasPlan: (T) -> Boolean,
        reservations: List<ReservationConfig>?,
        nowEpochSec: Long,
    ): Map<Int, TargetCategory> {
        val reserved = reservedNames(reservations)
        // With no reserved name and no item switched on, no group can match below, so the grouping
        // is skipped.
        if (reserved.isEmpty() && items.none(predicate)) return emptyMap()
        val futureReserved = futureReservationNames(reservations, nowEpochSec)
        // Group by key; items without a key are singleton groups keyed by their index.
        val groups = linkedMapOf<String, MutableList<Int>>()
        items.indices.forEach { i ->
            val key = keyOf(items[i]) ?: "\u0000#$i"
            groups.getOrPut(key) { mutableListOf() }.add(i)
        }
        val out = HashMap<Int, TargetCategory>()
        for (indices in groups.values) {
            if (indices.any { matchesFilter(predicate, nameOf, reserved, items[it]) }) {
                // Groups with a plan are left untouched.
                if (indices.any { hasPlan(items[it]) }) continue
                // One name with an unfinished reservation makes the whole group ACTIVE, including
                // items without a name or with only past reservations.
                val target = if (indices.any { name -> nameOf(items[name])?.let { it in futureReserved } ?: false }) TargetCategory.ACTIVE else TargetCategory.PLANNED
                for (i in indices) {
                    // Only differing statuses are recorded, so an empty result means every item
                    // keeps its status.
                    if (statusOf(items[i]) != target) out[i] = target
                }
            }
        }
        return out
    }

    /** Apply the status overrides to the targets (untouched targets keep their original instance). */
    fun applyPlanStatus(
        items: List<TargetConfig>,
        reservations: List<ReservationConfig>?,
        nowEpochSec: Long,
    ): List<TargetConfig> {
        val overrides = planStatusByIndex(
            items,
            { it.motion != null },
            { it.targetId },
            { it.mosaicId },
            { it.category },
            { it.completedAtUtc != null },
            reservations,
            nowEpochSec,
        )
        if (overrides.isEmpty()) return items
        return items.mapIndexed { i, item ->
            when (val target = overrides[i]) {
                null -> item
                // ACTIVE also enables the target; PLANNED changes only the category and leaves
                // enabled as it was.
                TargetCategory.ACTIVE -> item.copy(enabled = true, category = target)
                else -> item.copy(category = target)
            }
        }
    }

    /**
     * List order: earliest open start first, then earliest window start, items
     * without those times last; ties by case-insensitive name.
     */
    val windowOrder: Comparator<ObservingWindow> =
        compareBy<ObservingWindow, Long?>(nullsLast()) { it.openStartEpochSec }
            .thenBy(nullsLast(), { it.windowStartEpochSec })
            .thenBy(String.CASE_INSENSITIVE_ORDER) { it.name }
}
