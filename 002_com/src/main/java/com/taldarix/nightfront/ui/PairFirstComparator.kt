/*
 * Orders pairs of an observing window and any payload by the window alone, using the wrapped
 * comparator.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.ReservationFilters.ObservingWindow
import kotlin.Pair

/**
 * Compares pairs by their first element using [comparator].
 */
class PairFirstComparator<T>(private val comparator: Comparator<in ObservingWindow>) :
    Comparator<Pair<ObservingWindow, T>> {
  /**
   * Second elements are ignored, so pairs with equal windows compare as 0.
   */
  override fun compare(o1: Pair<ObservingWindow, T>, o2: Pair<ObservingWindow, T>) =
    comparator.compare(o1.first, o2.first)
}
