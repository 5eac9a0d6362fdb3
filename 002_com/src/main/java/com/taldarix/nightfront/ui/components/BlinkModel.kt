package com.taldarix.nightfront.ui.components

import com.taldarix.nightfront.processing.InboxMover
import com.taldarix.nightfront.processing.StretchMode
import java.nio.file.Path

/**
 * The whole screen state as one immutable value.
 *
 * VALUES ONLY: this class holds the state and derives what the preview shows from it.
 *
 * - [verdicts] is SPARSE: a frame with no entry is ACCEPTED.
 */
data class BlinkModel(
  val cursor: Int = 0,
  val verdicts: Map<Int, InboxMover.Verdict> = emptyMap(),
  val referenceIndex: Int? = null,
  /** The menu's selected mode. */
  val mode: StretchMode = StretchMode.AUTO,
  val strength: Float = 0.5f,
  val viewport: Viewport = Viewport(),
  val flipped: Boolean = false,
  /** The initial render mode. */
  val initialMode: StretchMode = StretchMode.AUTO,
) {
  /**
   * Reads a missing entry as ACCEPTED, so a cursor with no verdict, including one past the last
   * frame, still yields a value.
   */
  val currentVerdict: InboxMover.Verdict
    get() = verdicts[cursor] ?: InboxMover.Verdict.ACCEPTED

  /**
   * Counts only explicit REJECTED entries. Since the map is sparse, an accepted frame is usually
   * absent and adds nothing either way.
   */
  val countRejected: Int
    get() = verdicts.count { (_, v) -> v == InboxMover.Verdict.REJECTED }

  /**
   * [verdicts] re-keyed by PATH. Entries whose index falls outside [all] are dropped.
   */
  fun verdictsByPath(all: List<BlinkFrame>): Map<Path, InboxMover.Verdict> =
    verdicts.entries
      .filter { it.key in all.indices }
      .associate { (i, v) -> all[i].path to v }

  /**
   * What the preview shows: the frame at the cursor and, if one is set, the reference frame,
   * with the current viewport, mode and strength.
   */
  fun resolveFrames(all: List<BlinkFrame>): FramePair =
    FramePair(
      targetPath = all.getOrNull(cursor)?.path,
      referencePath = referenceIndex?.let { all.getOrNull(it)?.path },
      options = viewport,
      job = mode,
      scale = strength,
    )

  /**
   * The state after [command] over [count] frames: stepping stops at either end, a verdict or the
   * star (the reference the LOCKED stretch holds) applies to the frame at the cursor, and the zoom
   * moves along [ZoomLevel]. Commands the window handles itself (COMMIT, CLOSE) leave it as is.
   */
  fun after(command: ReviewCommand, count: Int): BlinkModel = when (command) {
    ReviewCommand.PREVIOUS -> copy(cursor = (cursor - 1).coerceAtLeast(0))
    ReviewCommand.NEXT -> copy(cursor = (cursor + 1).coerceAtMost((count - 1).coerceAtLeast(0)))
    ReviewCommand.FIRST -> copy(cursor = 0)
    ReviewCommand.LAST -> copy(cursor = (count - 1).coerceAtLeast(0))
    ReviewCommand.ACCEPT -> copy(verdicts = verdicts + (cursor to InboxMover.Verdict.ACCEPTED))
    ReviewCommand.REJECT -> copy(verdicts = verdicts + (cursor to InboxMover.Verdict.REJECTED))
    ReviewCommand.TOGGLE_VERDICT ->
      after(if (currentVerdict == InboxMover.Verdict.REJECTED) ReviewCommand.ACCEPT else ReviewCommand.REJECT, count)
    ReviewCommand.TOGGLE_REFERENCE -> copy(referenceIndex = if (referenceIndex == cursor) null else cursor)
    ReviewCommand.CYCLE_STRETCH -> copy(mode = StretchMode.entries[(mode.ordinal + 1) % StretchMode.entries.size])
    ReviewCommand.ZOOM_IN -> copy(viewport = viewport.copy(level = ZoomLevel.next(viewport.level)))
    ReviewCommand.ZOOM_OUT -> copy(viewport = viewport.copy(level = ZoomLevel.previous(viewport.level)))
    ReviewCommand.ZOOM_FIT -> copy(viewport = Viewport())
    else -> this
  }
}
