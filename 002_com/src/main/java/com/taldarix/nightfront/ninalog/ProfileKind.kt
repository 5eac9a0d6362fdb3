package com.taldarix.nightfront.ninalog

/** Kind of profile available. */
enum class ProfileKind { PROFILE, MISSING, NONE }
