package com.taldarix.nightfront.ninalog

/** Kinds of Autofocus switch entries. */
enum class SwitchKind { PERIODIC, FILTER_CHANGE, AFTER_SLEW, CONDITIONS }
