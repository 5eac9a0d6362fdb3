/*
 * Builds a folder plan preview for the rig's folder and the given folders, as a suspend block.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.FolderPlanner
import com.taldarix.nightfront.processing.RigFolder
import kotlinx.coroutines.CoroutineScope

private class LoadIndexLambda(
  private val rig: RigView,
  private val folders: List<RigFolder>,
) : suspend (CoroutineScope) -> FolderPlanner.PlanResult {
  /**
   * The scope argument is unused, so the preview runs in the caller's coroutine context.
   */
  override suspend operator fun invoke(scope: CoroutineScope) = FolderPlanner.buildPreview(rig.folder, folders)
}
