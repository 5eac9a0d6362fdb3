package com.taldarix.nightfront.processing

/**
 * A cosmetic-correction step. Active means at least one of [hotSigma]/[coldSigma]
 * is set.
 */
data class CosmeticStage(
  val hotSigma: Double?,
  val coldSigma: Double?,
  val useDefectList: Boolean,
  val amount: Double,
) {
  /**
   * A step with only useDefectList or amount set is not active.
   */
  val isActive: Boolean
    get() = hotSigma != null || coldSigma != null
}
