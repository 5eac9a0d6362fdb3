package com.taldarix.nightfront.planning

/** Why a group is left out of planning. */
enum class SkipReason { NO_FILTERS, NO_DEMAND, SWITCHED_OFF }
