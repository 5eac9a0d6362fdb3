package com.taldarix.nightfront.transit

/**
 * A saved transit schedule: the elements record it was built from plus the stored window, fold and
 * curve state.
 */
class TransitSchedule(
    /** The elements the schedule was built from. */
    val record: ElementsRecord,
    val startMillis: Long,
    val endMillis: Long,
    val stepMillis: Long,
    val windowMillis: Long,
    val spanMillis: Long,
    val offsetMillis: Long,
    val noiseLevel: Double?,
    val radiusRatio: Double,
    val impactParameter: Double,
    val folded: Boolean,
    val label: String?,
    val note: String?,
    val createdMillis: Long,
    val primaryCurve: TransitFilters,
    val secondaryCurve: TransitFilters,
    val extraMillis: Long?,
    val extension: FloorClip?,
) {
    /** A copy of this schedule with [primary] as its primary curve. */
    fun withPrimaryCurve(primary: TransitFilters): TransitSchedule = TransitSchedule(
        record, startMillis, endMillis, stepMillis, windowMillis, spanMillis, offsetMillis,
        noiseLevel, radiusRatio, impactParameter, folded, label, note, createdMillis,
        primary, secondaryCurve, extraMillis, extension)

    /**
     * This schedule with the [extension]'s span, offset, impact parameter, primary curve and extra time
     * applied, folded and without label, note or extension; null when there is no extension.
     */
    fun extensionSchedule(): TransitSchedule? = extensionScheduleValue

    // Built once, on first use.
    private val extensionScheduleValue: TransitSchedule? by lazy {
        // Passing null as the extension means the result's own extensionSchedule() is null, so
        // extensions never chain. Record, window, step, noise level, radius ratio, secondary curve
        // and createdMillis carry over unchanged.
        extension?.let { clip ->
            TransitSchedule(
                record, startMillis, endMillis, stepMillis, windowMillis, clip.startEpochSec, clip.endEpochSec,
                noiseLevel, radiusRatio, clip.observableFraction, true, null, null, createdMillis,
                clip.filters, secondaryCurve, clip.meridianEpochSec, null)
        }
    }
}
