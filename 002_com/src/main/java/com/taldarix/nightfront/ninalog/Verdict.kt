package com.taldarix.nightfront.ninalog

/** Verdict on whether an autofocus switch's setting fits what the nights show. */
enum class Verdict { CONSISTENT, ON_NEVER_FIRED, OFF_BUT_FIRED, NOT_MODELLABLE }
