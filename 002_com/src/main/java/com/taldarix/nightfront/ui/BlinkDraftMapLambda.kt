/*
 * Loads the rig's draft file and returns the blink drafts stored under this project's folder name.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.BlinkDraft
import com.taldarix.nightfront.processing.BlinkDraftStore
import kotlinx.coroutines.CoroutineScope

private class BlinkDraftMapLambda(
  private val rig: RigView,
  private val project: ProjectView,
) : suspend (CoroutineScope) -> Map<String, BlinkDraft> {
  /**
   * A project missing from the draft file gives an empty map rather than null.
   */
  override suspend operator fun invoke(scope: CoroutineScope): Map<String, BlinkDraft> =
      BlinkDraftStore.loadDraftFile(rig.folder, rig.index).projects[project.folder.name]
          ?: emptyMap()
}
