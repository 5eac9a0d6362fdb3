package com.taldarix.nightfront.ninalog

/** The centring operations. */
enum class CentringRoundKind { FIRST_MOVE, ROTATE, RESLEW, ROTATE_AND_RESLEW, VERIFY, FAILED_SOLVE }
