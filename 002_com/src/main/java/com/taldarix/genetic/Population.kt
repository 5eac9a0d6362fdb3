package com.taldarix.genetic

import kotlin.math.min

/** The individuals of one run, built from a [prototype]; ranked by non-dominated sorting. */
class Population(private val prototype: Individual) {
    private val members = mutableListOf<Individual>()
    private var initialSize = 0
    private var maxSize = Int.MAX_VALUE
    internal var eliteCount = 0
    internal var parallel = false

    fun setInitialSize(size: Int) {
        initialSize = size
    }

    fun setMaxSize(size: Int) {
        maxSize = size
    }

    /** How many of the best parents a plain [Evolver] carries into each generation unchanged. */
    fun setEliteCount(count: Int) {
        eliteCount = count
    }

    fun targetSize(): Int = min(initialSize, maxSize)

    fun prototype(): Individual = prototype

    fun clear() = members.clear()

    fun add(individual: Individual) {
        members.add(individual)
    }

    fun individuals(): List<Individual> = members

    /** Evaluates every member through [listener]. */
    fun evaluate(listener: EvolutionListener) = evaluateAll(members, listener, parallel)

    /** Ranks the members into non-dominated fronts and sorts them best first. */
    fun rankMembers() {
        rankFronts(members)
        members.sortWith(BEST_FIRST)
    }

    internal fun replaceWith(next: List<Individual>) {
        members.clear()
        members.addAll(next)
        rankMembers()
    }
}

/** Lower rank first, then the larger crowding distance. */
internal val BEST_FIRST: Comparator<Individual> = compareBy<Individual> { it.rank }.thenByDescending { it.crowding }

internal fun evaluateAll(list: List<Individual>, listener: EvolutionListener, parallel: Boolean) {
    val each = { individual: Individual ->
        listener.reset(individual)
        listener.evaluate(individual)
    }
    if (parallel) list.parallelStream().forEach(each) else list.forEach(each)
}

/** Fast non-dominated sorting: sets each individual's rank and its crowding distance in its front. */
internal fun rankFronts(list: List<Individual>) {
    val dominatedBy = IntArray(list.size)
    val dominated = List(list.size) { mutableListOf<Int>() }
    for (i in list.indices) {
        for (j in i + 1 until list.size) {
            if (list[i].dominates(list[j])) {
                dominated[i].add(j)
                dominatedBy[j]++
            } else if (list[j].dominates(list[i])) {
                dominated[j].add(i)
                dominatedBy[i]++
            }
        }
    }
    var front = list.indices.filter { dominatedBy[it] == 0 }
    var rank = 0
    while (front.isNotEmpty()) {
        front.forEach { list[it].rank = rank }
        crowd(front.map { list[it] })
        val next = mutableListOf<Int>()
        for (i in front) for (j in dominated[i]) if (--dominatedBy[j] == 0) next.add(j)
        front = next
        rank++
    }
}

private fun crowd(front: List<Individual>) {
    front.forEach { it.crowding = 0.0 }
    for (k in 0 until front.first().objectiveCount) {
        val sorted = front.sortedBy { it.worth(k) }
        val span = sorted.last().worth(k) - sorted.first().worth(k)
        sorted.first().crowding = Double.POSITIVE_INFINITY
        sorted.last().crowding = Double.POSITIVE_INFINITY
        if (span > 0 && span.isFinite()) {
            for (i in 1 until sorted.size - 1) {
                sorted[i].crowding += (sorted[i + 1].worth(k) - sorted[i - 1].worth(k)) / span
            }
        }
    }
}
