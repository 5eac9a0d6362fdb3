package com.taldarix.nightfront.ninalog

/** The two non-OK states a night's plan can carry: no plan found, and a plan found but unreadable. */
enum class PlanStatus { NO_PLAN, UNREADABLE }
