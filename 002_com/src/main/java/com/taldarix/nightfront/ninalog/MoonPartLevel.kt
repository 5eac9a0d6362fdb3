/*
 * Three levels held by MoonComparison's two optional part fields.
 */
package com.taldarix.nightfront.ninalog

enum class MoonPartLevel {
    LOW, HIGH, SOME
}
