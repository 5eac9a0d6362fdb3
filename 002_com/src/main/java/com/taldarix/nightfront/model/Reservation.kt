/*
 * Describes a reservation of a target over a start–end epoch window, with optional filter,
 * exposure and transit-timing settings. Derived properties fill gaps: the filter falls back to a
 * default, the label falls back to the target id, and filter plans are built from the visit cycle.
 * Only the "transit" and "visit" kinds can ever be active. The companion supplies a shared sort
 * order.
 */
package com.taldarix.nightfront.model

data class Reservation(
  val id: String,
  val kind: String,
  val targetId: String,
  val host: Target?,
  val startEpochSec: Long,
  val endEpochSec: Long,
  val filterName: String? = null,
  val exposureSeconds: Int? = null,
  val planetName: String? = null,
  val maxAirmass: Double? = null,
  val allowsMeridianFlip: Boolean = false,
  val hostRefusal: String? = null,
  private val hostName: String? = null,
  val defocusSteps: Int? = null,
  private val defaultFilterName: String? = null,
  val predictedIngressEpochSec: Long? = null,
  val predictedEgressEpochSec: Long? = null,
  val ephemerisUncertaintySec: Long? = null,
  val baselineSec: Long = 1800,
  val darkSet: TransitDarkSet? = null,
  val peakCeilingFraction: Double? = null,
  val exposureFinder: String? = null,
  val maxExposureSec: Int? = null,
  val binning: Int? = null,
  val otherSite: String? = null,
  val hostDisabled: Boolean = false,
  val visitCycle: ExposureCycle? = null,
  private val visitDitherFrequencies: List<Int?>? = null,
  val visitStartPhase: Int = 0
) {
  /**
   * An explicit filterName wins, and defaultFilterName is used only when it is null.
   */
  val effectiveFilterName: String?
    get() = filterName ?: defaultFilterName

  /**
   * Built on first read and then cached, and null when visitCycle is null. Equals, hashCode and
   * copy ignore it because it is not a constructor property.
   */
  val filterPlans: List<FilterPlan>? by lazy {
    visitCycle?.let { buildFilterPlans(it, visitDitherFrequencies) }
  }

  /**
   * Example: with no host and no hostName, targetId "42" gives "target 42".
   */
  val hostLabel: String
    get() = host?.displayName ?: hostName ?: "target $targetId"

  // A transit reservation counts only up to the predicted ingress.
  fun isActiveAt(epochSec: Long): Boolean = when (kind) {
    "transit" -> startEpochSec < epochSec && epochSec < endEpochSec &&
      predictedIngressEpochSec != null && epochSec < predictedIngressEpochSec
    "visit" -> startEpochSec < epochSec && epochSec < endEpochSec
    else -> false
  }

  companion object {
    /**
     * Sorts by target, then by start time. The id breaks any remaining tie.
     */
    private val DEFAULT_ORDER: Comparator<Reservation> = compareBy(
      Reservation::targetId,
      Reservation::startEpochSec,
      Reservation::id
    )

    fun getDefaultOrder(): Comparator<Reservation> = DEFAULT_ORDER
  }
}
