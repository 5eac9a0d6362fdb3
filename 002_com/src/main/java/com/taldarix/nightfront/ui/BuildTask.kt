package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.InboxRouting

/**
 * Plans the deletion from [source]'s plan, checked against the user's
 * [decisions] via [InboxRouting.planDeletion].
 */
class BuildTask(
  private val source: BlinkReviewer.BuildSource,
  private val decisions: Map<String, InboxRouting.Decision>,
) {
  /**
   * The plan is read fresh from the source on every run.
   */
  suspend fun runSuspend(): InboxRouting.KeptDeletion =
    InboxRouting.planDeletion(source.plan(), decisions)
}
