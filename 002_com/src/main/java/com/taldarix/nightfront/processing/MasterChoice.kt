package com.taldarix.nightfront.processing

/** The master chosen for one kind of a light group, with the notes on why it was chosen. */
data class MasterChoice(val master: ResolvedMaster, val notes: List<String>)
