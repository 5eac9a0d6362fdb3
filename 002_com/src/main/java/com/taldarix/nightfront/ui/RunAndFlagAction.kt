package com.taldarix.nightfront.ui

import kotlin.jvm.internal.Ref

/** Runs [action], then sets [flag] once it has returned. */
class RunAndFlagAction(
  private val action: () -> Unit,
  private val flag: Ref.BooleanRef,
) {
  suspend fun runSuspend() {
    action()
    // If the action throws, the flag stays unset. A true flag means the action completed.
    flag.element = true
  }
}
