package com.taldarix.nightfront.processing

/** One [tally] with its candidate [options]. */
data class ObjectNameRulingRow(val tally: ObjectNameTally, val options: List<ObjectNameDecision>)
