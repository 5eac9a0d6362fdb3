package com.taldarix.nightfront.ui

import com.taldarix.nightfront.notify.RunStatus

/** The run status of an ended session; null otherwise. */
fun SessionState?.statusOf(): RunStatus? = (this as? SessionState.Ended)?.outcome
