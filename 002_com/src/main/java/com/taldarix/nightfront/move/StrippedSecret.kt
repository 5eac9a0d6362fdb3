package com.taldarix.nightfront.move

import kotlinx.serialization.Serializable

/** One secret removed from a carried copy of a settings file. */
@Serializable
data class StrippedSecret(val kind: String, val where: String)
