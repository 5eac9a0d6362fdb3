package com.taldarix.nightfront.scoring2

// Weights are scaled by the first weight added; falls back to the plain mean when they sum to zero.
class WeightedAverage {
    private var firstWeight = 0.0
    private var weightedSum = 0.0
    private var weightTotal = 0.0
    private var sum = 0.0
    private var count = 0

    fun add(value: Double, weight: Int) {
        if (count == 0) {
            // A non-positive first weight scales by 1.0 instead, avoiding a division by zero.
            firstWeight = if (weight > 0) weight.toDouble() else 1.0
        }

        // Every weight is divided by the same factor, so the weighted mean is unchanged.
        val normalizedWeight = weight / firstWeight
        weightedSum += value * normalizedWeight
        weightTotal += normalizedWeight
        sum += value
        count += 1
    }

    fun isEmpty(): Boolean = count == 0

    fun average(): Double =
        if (weightTotal > 0.0) {
            weightedSum / weightTotal
        } else {
            // With no values added this is 0/0, giving NaN, so callers check isEmpty first.
            sum / count
        }
}
