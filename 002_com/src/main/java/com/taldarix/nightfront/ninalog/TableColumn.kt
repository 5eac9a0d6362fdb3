package com.taldarix.nightfront.ninalog

/** A table column as shown in the panel, with the hover text its header carries. */
data class TableColumn(val label: String, val tip: String) {

    /**
     * A blank tip throws IllegalArgumentException when the column is built.
     */
    init {
        require(tip.isNotBlank()) { "column '$label' has no tip" }
    }

}
