/*
 * Adapts a run session's appendLine into a plain string-consuming function.
 */
package com.taldarix.nightfront.ui

private class LineWriterReference(
  private val run: RunSession,
) : (String) -> Unit {
  override fun invoke(line: String) {
    run.appendLine(line)
  }
}
