package com.taldarix.nightfront.ui

/**
 * One photometry pipeline stage.
 */
class PhotometryStage(
    val name: String,
    val kind: MasterPair?,
    val detail: String? = null
)
