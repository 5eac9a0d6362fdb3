package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.ProcessingIndex

// Reference to the relinked step of rewriteRigLinks with its captured values.
private class RelinkIndexReference(
  private val from: String,
  private val to: String,
  private val rigName: String,
) : (ProcessingIndex) -> ProcessingIndex {
  /**
   * Passes the captured from, to and rigName to Session.relinked, with the incoming index last.
   */
  override fun invoke(index: ProcessingIndex): ProcessingIndex {
    return Session.relinked(from, to, rigName, index)
  }
}
