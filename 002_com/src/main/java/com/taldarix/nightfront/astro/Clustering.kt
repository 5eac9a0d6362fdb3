package com.taldarix.nightfront.astro

/** How panel positions along one axis fall into grid lines. */
internal sealed interface Clustering {
    /** The lines are not evenly spaced: [values] are the steps between them. */
    data class Segmented(val values: List<Double>) : Clustering

    /** Every position's line [index], on [count] evenly spaced lines. */
    class Grouping2(val index: IntArray, val count: Int) : Clustering
}
