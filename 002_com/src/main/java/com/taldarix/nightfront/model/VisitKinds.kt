package com.taldarix.nightfront.model

/** The target kinds that are emitted as visits. */
object VisitKinds {
    /**
     * Set membership compares whole strings exactly, so case must match.
     */
    val KINDS = setOf("transit", "visit")
}
