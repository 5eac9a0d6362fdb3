package com.taldarix.nightfront.processing

// What went into a stack: no recorded ledger, no declared master, or the recorded ledger rows.
sealed class Provenance {
    // The description shown for this provenance.
    abstract fun description(): String

    // No frame ledger was recorded.
    object Unknown : Provenance() {
        private val MESSAGE = "unknown — no frame ledger was recorded"

        override fun description(): String = MESSAGE
    }

    // No master was declared.
    object NoMaster : Provenance() {
        private val MESSAGE = "no master was declared"

        override fun description(): String = MESSAGE
    }

    // The recorded ledger rows.
    class Ledger(val rows: List<IntegrationRow>) : Provenance() {
        // Computed once, from the tally of the rows that succeeded.
        private val description: String = describeTally(
            sumTallies(rows.filter { it.ok }, filter = "")
        ).second

        /**
         * Returns the text fixed at construction from the successful rows only; rows whose ok is
         * false never change it, and it is not rebuilt per call.
         */
        override fun description(): String = description

        companion object {
            const val ROW_LIMIT = 8
        }
    }
}
