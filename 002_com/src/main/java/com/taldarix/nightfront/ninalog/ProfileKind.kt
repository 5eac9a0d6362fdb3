package com.taldarix.nightfront.ninalog

/** Kind of profile available. */
enum class ProfileKind { PROFILE, MISSING, NONE }

/** The name the Analysis page's Moon plots call this by. */
typealias PlotKind = ProfileKind
