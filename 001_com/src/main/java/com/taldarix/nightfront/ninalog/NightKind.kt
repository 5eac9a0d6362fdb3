package com.taldarix.nightfront.ninalog

/** Whether a night was imaged, had no light frames, or has no log. */
enum class NightKind { IMAGED, NO_LIGHT, NO_LOG }
