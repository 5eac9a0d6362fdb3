package com.taldarix.nightfront.store

/** Outcome of retiring a remote job. */
internal enum class RetireOutcome { RETIRED, KEPT_A_PEER, FAILED }
