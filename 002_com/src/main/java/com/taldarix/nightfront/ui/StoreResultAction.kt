package com.taldarix.nightfront.ui

import kotlin.jvm.internal.Ref

/** Runs [action], stores its result in [result] and returns it. */
class StoreResultAction<T>(
  private val action: () -> T,
  private val result: Ref.ObjectRef<T>,
) {
  suspend fun runSuspend(): T {
    val value = action()
    // If the action throws, the result keeps its previous value.
    result.element = value
    return value
  }
}
