/*
 * Wraps the state's disabled-host check as a plain String-to-Boolean function.
 */
package com.taldarix.nightfront.ui

/**
 * Function reference to [AnalysisState.reservationHostDisabled].
 */
internal class ReservationHostFilterB(private val state: AnalysisState) :
    (String) -> Boolean {
  /**
   * Behaves like ReservationHostFilterA; each result reflects the state at call time.
   */
  override operator fun invoke(host: String) = state.reservationHostDisabled(host)
}
