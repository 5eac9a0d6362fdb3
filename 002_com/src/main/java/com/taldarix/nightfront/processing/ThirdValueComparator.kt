package com.taldarix.nightfront.processing

import java.util.Comparator

/** Orders triples by their third value, highest first. */
internal class ThirdValueComparator<T> : Comparator<Triple<T, String, Double>> {
    /**
     * b is compared with a, so the order is descending. Double.compareTo puts NaN first.
     */
    override fun compare(a: Triple<T, String, Double>, b: Triple<T, String, Double>): Int =
        b.third.compareTo(a.third)
}
