package com.taldarix.nightfront.processing

/** Per rig master processing defaults; each value is optional. */
data class RigMasterDefaults(
    val offset: Int? = null,
    val readoutMode: String? = null,
)
