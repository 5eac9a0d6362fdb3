package com.taldarix.nightfront.ui.components

/**
 * Column identifiers, each with the label shown for it.
 */
enum class DiagnosticColumn(val label: String) {
    Score("Score"),
    Hours("Hours"),
    /**
     * Label differs from the constant name; compare constants, not label text.
     */
    Framing("Fit"),
    Detectability("Reach"),
    Size("Size"),
    Magnitude("Mag"),
    Companions("In frame")
}
