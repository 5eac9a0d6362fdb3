/*
 * Uploads a project's chosen measurement candidates through the session on the IO dispatcher, as a
 * suspend block.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.MeasurementPlanner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Path

private class UploadStepLambda(
  private val session: Session,
  private val project: ProjectView,
  private val candidates: List<MeasurementPlanner.Candidate>,
  private val path: Path?,
  private val run: RunSession,
) : suspend () -> Unit {
  override suspend operator fun invoke() {
    // The path must be non-null here; a null path throws NullPointerException before uploadFiles
    // is called.
    withContext(Dispatchers.IO) { session.uploadFiles(project, candidates, path!!, run) }
  }
}
