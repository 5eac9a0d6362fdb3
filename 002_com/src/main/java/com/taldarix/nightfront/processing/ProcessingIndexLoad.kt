package com.taldarix.nightfront.processing

/** A loaded processing index with an optional message for the UI. */
data class ProcessingIndexLoad(val index: ProcessingIndex, val message: String? = null)
