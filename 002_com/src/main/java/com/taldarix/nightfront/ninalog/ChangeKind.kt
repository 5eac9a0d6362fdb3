package com.taldarix.nightfront.ninalog

/** The kind of session change point. */
enum class ChangeKind { APPLY, CONFIG_EDIT, NINA_SETTING, MARKER }
