/*
 * Builds the user-facing text for the sky map and its dialogs: labels, status lines, hints,
 * prompts, error texts and the confirmation details for moving a frame or mosaic. Each public
 * function takes plain values or state enums and returns a String, and angles and durations share
 * private formatters so units read the same in every message. A grid counts as a mosaic only when
 * columns × rows exceeds one, so a null or 1 × 1 grid reads as a single frame. Numeric formatting
 * pins Locale.US so the decimal separator does not follow the device locale.
 */
package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.astro.CatalogEntry
import com.taldarix.nightfront.skymap.CoordinateFormatter
import com.taldarix.nightfront.skymap.GridLayout
import com.taldarix.nightfront.ui.TriState
import com.taldarix.nightfront.ui.sky.FramingRequest.MosaicFramingRequest
import com.taldarix.nightfront.ui.sky.FramingRequest.SingleFramingRequest
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt

/**
 * User-facing wording for the map and its dialogs.
 */
internal object UiMessages {

  /**
   * Integer division drops partial units, and smaller units are dropped once a larger one shows:
   * 3725 gives "1 h 2 m" (the 5 seconds are lost), 125 gives "2 m", 45 gives "45 s" and 0 gives "0
   * s".
   */
  fun formatDuration(seconds: Int): String {
    val hours = seconds / 3600
    val minutes = (seconds % 3600) / 60
    return if (hours > 0) "$hours h $minutes m"
    else if (minutes > 0) "$minutes m"
    else "$seconds s"
  }

  /**
   * Joins the pair's label with its duration, for example ("Ha", 5400) gives "Ha 1 h 30 m".
   */
  private fun formatPairEntry(entry: Pair<String, Int>): String =
    "${entry.first} ${formatDuration(entry.second)}"

  private fun formatDegrees(degrees: Double): String = "%.2f°".format(Locale.US, degrees)

  private fun formatSeconds(seconds: Double): String = "%.0f″".format(Locale.US, seconds)

  /**
   * Takes arcseconds and divides by 60, so 90 gives "1.5′".
   */
  private fun formatArcmin(seconds: Double): String = "%.1f′".format(Locale.US, seconds / 60.0)

  // Arcseconds below an arcminute, arcminutes below a degree, degrees above.
  private fun formatAngleSmart(degrees: Double): String = when {
    // The input is in degrees and is converted to arcseconds for both smaller units: 0.01° is
    // below 1/60 (about 0.0167) and gives "36″", 0.5° gives 1800 arcseconds shown as "30.0′", and
    // 2.5° gives "2.50°".
    degrees < 1.0 / 60.0 -> formatSeconds(degrees * 3600.0)
    degrees < 1.0 -> formatArcmin(degrees * 3600.0)
    else -> formatDegrees(degrees)
  }

  fun siteLabel(siteName: String): String = "From $siteName's site"

  fun chartsNote(siteName: String, frameSubject: String): String =
    "The Year and Tonight charts at $frameSubject, with $siteName's site, twilight, Min Altitude " +
      "and horizon: the curves its Targets card draws."

  /** The charts note for the frame's or mosaic's center while a drag is in progress. */
  fun draggingNote(siteName: String, grid: GridLayout?): String {
    // A null grid or a single panel is worded as the frame.
    val corner = if (grid != null && grid.columns * grid.rows > 1) "the mosaic" else "the frame"
    return chartsNote(siteName, "$corner's center") +
      " While you drag they stay on the last position, marked updating…."
  }

  fun openFailedMessage(name: String, reason: String): String = "Could not open $name: $reason"

  fun closedConfigMessage(name: String?): String =
    "${name ?: "The config"} was closed: choose another under Frame for."

  /**
   * The when is exhaustive over FrameTabState, so a new state needs a branch here and in
   * frameTabStateHint. In WRITABLE, a null fieldDeg leaves nothing after the separator.
   */
  fun configStatusLine(facts: FrameTabFacts, state: FrameTabState): String = when (state) {
    FrameTabState.WRITABLE ->
      "${facts.name} · ${facts.fieldDeg?.let { sizeLabel(it) }.orEmpty()}"
    FrameTabState.NO_CAMERA -> "${facts.name} · no camera set (Imaging System page)"
    FrameTabState.NEVER_SAVED -> "${facts.name} · never saved: save it first"
    FrameTabState.LOADING -> "${facts.name} · loading targets…"
    FrameTabState.CHANGED_ON_DISK -> "${facts.name} · changed on disk: reload it first"
    FrameTabState.READ_ONLY ->
      "${facts.name} · from a newer NightFront: update NightFront first"
  }

  /** Why a config cannot be framed for, or null where it can (or no state is known). */
  fun frameTabStateHint(state: FrameTabState?): String? = when (state) {
    // Both null and WRITABLE yield null, so callers show no hint in either case.
    null, FrameTabState.WRITABLE -> null
    FrameTabState.NO_CAMERA -> "No camera set (Imaging System page): no field to draw."
    FrameTabState.NEVER_SAVED -> "Never saved: save this config to frame for it."
    FrameTabState.LOADING -> "Loading this config's targets…"
    FrameTabState.CHANGED_ON_DISK -> "Changed on disk: reload this config to frame for it."
    FrameTabState.READ_ONLY -> "From a newer NightFront: update NightFront to frame for it."
  }

  fun configStateLine(name: String, state: TriState, readOnly: Boolean): String =
    "$name · ${editStateLabel(state, readOnly)}"

  /**
   * The edit-state wording. Unknown reads as "still loading".
   */
  fun editStateLabel(state: TriState, readOnly: Boolean): String = when {
    // Order matters: read-only is tested first, and its combination with Yes is tested before
    // plain read-only, so a read-only config never reads "saved" or "still loading". Any TriState
    // other than Yes or No falls to "still loading".
    readOnly && state == TriState.Yes -> "unsaved edits, read-only (from a newer NightFront)"
    readOnly -> "read-only (from a newer NightFront)"
    state == TriState.Yes -> "unsaved edits"
    state == TriState.No -> "saved"
    else -> "still loading"
  }

  fun savedNote(message: String, othersSaved: Boolean): String =
    if (othersSaved) "$message Its other unsaved edits were saved too." else message

  /**
   * A Fixed value is a fraction shown as a percent, so 0.125 becomes 12.5 and gives "12.5 %". A
   * PixelOffset of 3.0 gives "3 px".
   */
  fun offsetLabel(offset: CatalogEntry.Offset): String = when (offset) {
    is CatalogEntry.Offset.Fixed -> "${offset.value.times(100.0).formatNumber()} %"
    is CatalogEntry.Offset.PixelOffset -> "${offset.value.formatNumber()} px"
  }

  /** The [offsetLabel] number without its unit. */
  fun offsetValue(offset: CatalogEntry.Offset): String = when (offset) {
    is CatalogEntry.Offset.Fixed -> offset.value.times(100.0).formatNumber()
    is CatalogEntry.Offset.PixelOffset -> offset.value.formatNumber()
  }

  /** Both sides of the field: "%.2f°" below a degree, "%.1f°" from a degree up. */
  fun sizeLabel(fieldDegrees: Pair<Double, Double>): String =
    formatSideDegrees(fieldDegrees.first) + " × " + formatSideDegrees(fieldDegrees.second)

  /**
   * The precision switches at exactly one degree: 0.99 gives "0.99°" and 1.0 gives "1.0°". For
   * example, sizeLabel of (0.8, 1.2) gives "0.80° × 1.2°".
   */
  private fun formatSideDegrees(degrees: Double): String = when {
    degrees < 1.0 -> "%.2f°".format(Locale.US, degrees)
    else -> "%.1f°".format(Locale.US, degrees)
  }

  /**
   * Prints the raw value without the percent scaling that offsetLabel applies, so a Fixed of 0.5
   * gives "0.50" here but "50 %" there.
   */
  fun formatScalar(frame: CatalogEntry.Offset): String =
    "%.2f".format(Locale.US, frame.value)

  fun coordinatesLabel(ra: Double, dec: Double): String =
    CoordinateFormatter.formatRa(ra) + " " + CoordinateFormatter.formatDec(dec)

  /** The grid's size, with the overlap for a camera-laid mosaic of more than one panel. */
  fun mosaicSizeLabel(grid: GridLayout): String {
    val size = "${grid.columns} × ${grid.rows}"
    // A 1 × 1 grid returns just its size, even for a Camera layout, so no overlap is shown.
    if (grid.columns * grid.rows == 1) return size
    return when (grid) {
      is GridLayout.Camera -> "$size, ${formatDegrees(grid.overlap.value)} overlap"
      is GridLayout.Steps -> size
    }
  }

  private fun Double.formatNumber(): String {
    // Round to 2 decimals, strip the empty ".0".
    val r = (this * 100).roundToInt() / 100.0
    // Rounds to hundredths through an Int, then drops a whole number's ".0": 3.0 gives "3", 12.5
    // stays "12.5" and 0.126 becomes 13 / 100.0 and gives "0.13".
    return if (r == r.toLong().toDouble()) r.toLong().toString() else r.toString()
  }

  fun discardAndOpenPrompt(name: String): String =
    "Discard this frame and open $name?"

  /**
   * Any day other than today uses dayFormat: abbreviated weekday, abbreviated month and day of
   * month, in US English.
   */
  fun dayLabel(day: LocalDate, today: LocalDate): String =
    if (day == today) "Tonight" else dayFormat.format(day)

  /**
   * Object properties are initialized when the object is first accessed, so dayLabel can use this
   * even though it is declared below it.
   */
  private val dayFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE MMM d", Locale.US)

  fun notAngleMessage(text: String): String =
    "\"$text\" is not an angle: type degrees, from 0 to 360."

  /**
   * The wording states the accepted range as 0 ≤ angle < 360. These functions only word the error;
   * the range check is done by the caller.
   */
  fun outOfRangeMessage(text: String): String =
    "$text° is out of range: type an angle from 0 up to (not including) 360°."

  /**
   * The Frame action's label: a frame being edited or viewed names its target, otherwise a new
   * frame or mosaic is offered for the config.
   */
  fun frameActionLabel(
    config: String?,
    grid: GridLayout?,
    readOnly: Boolean,
    reference: FrameSource?,
    dragOnly: Boolean,
  ): String {
    // Without a config, only the bare label "Frame" is shown.
    config ?: return "Frame"
    val noun = if (grid != null && grid.columns * grid.rows > 1) "mosaic" else "frame"
    // Branch order sets precedence: with a reference, readOnly wins over dragOnly, and dragOnly
    // has no effect without a reference. The noun is used only by the last branch.
    return when {
      reference != null && readOnly -> "\"${reference.displayName}\" in $config · view only"
      reference != null && dragOnly -> "Frame offset for \"${reference.displayName}\" in $config"
      reference != null -> "Move \"${reference.displayName}\" in $config"
      readOnly -> "Frame for $config · view only"
      else -> "New $noun for $config"
    }
  }

  /**
   * A null config falls back to "the config's".
   */
  fun openTargetCardHint(config: String?): String =
    "Open this target's card on ${config?.let { "$it's" } ?: "the config's"} Targets page."

  fun hiddenTargetMessage(name: String): String =
    "\"$name\" is not shown on this config's Targets page. Nothing was changed."


  /**
   * A null reason is worded as "unknown".
   */
  fun noNinaGridMessage(reason: String?): String =
    "Fits no NINA grid (" + (reason ?: "unknown") + "): it moves but cannot turn here."

  fun alreadyFrameMessage(name: String): String =
    "This frame is \"$name\" already: choose New frame to create another."


  fun notOnTargetListMessage(name: String): String =
    "\"$name\" is no longer on this config's target list. Nothing was changed."

  fun alreadyThereMessage(name: String): String =
    "\"$name\" is already exactly there. Nothing was changed."

  fun createPlanTitle(grid: GridLayout?): String =
    if (grid != null && grid.columns * grid.rows > 1) "Create a planned mosaic"
    else "Create a planned target"

  fun addTargetMessage(config: String, grid: GridLayout?): String {
    // A 3 × 2 grid gives "a 3 × 2 mosaic". A null or single-panel grid gives "a target".
    val size =
      if (grid != null && grid.columns * grid.rows > 1) "a ${grid.columns} × ${grid.rows} mosaic"
      else "a target"
    return "Adds $size to ${config}'s Planned targets, at NINA's rotation, " +
      "and saves $config. Nothing is sent to NINA."
  }

  fun moveTitle(request: FramingRequest): String = when (request) {
    is SingleFramingRequest -> "Move \"${request.pending.acquisition.targetName}\"?"
    is MosaicFramingRequest -> "Move the whole mosaic?"
  }

  /**
   * The text is built as paragraphs separated by blank lines: first the move summary, then the
   * accepted totals, then the advice.
   */
  fun moveDetails(request: FramingRequest, configDisplayName: String): String = buildString {
    when (request) {
      is SingleFramingRequest -> {
        val move = request.pending
        append(
          "\"${move.acquisition.targetName}\", in $configDisplayName, moves " +
            formatAngleSmart(move.moveDistanceDeg),
        )
        val newRotation = move.newRotationDegrees
        // The rotation clause appears only when the move sets a new rotation. Otherwise only the
        // distance is stated before the period.
        if (newRotation != null) {
          append(", rotation ${formatDegrees(move.previousRotationDegrees)} → " +
            formatDegrees(newRotation))
        }
        append(".")
        if (move.exceedsRotationClaim)
          append(
            " With the small changes already made since its accepted counts were last reset, it is " +
              "now more than 0.1° or 5″ from where those frames were taken.",
          )
        val tail = request.tailOffset
        // Only the presence of tailOffset is tested here, to add the offset sentence; its value is
        // not shown.
        if (tail != null)
          append(
            " Its frame offset is saved after the turn; the offset alone resets nothing.",
          )
        append("\n\n")
        append(
          "Accepted on it: ${formatDuration(move.totalSeconds)} (",
        )
        // For example, [("L", 3600), ("R", 1800)] gives "L 1 h 0 m, R 30 m".
        append(move.perFilter.joinToString(", ") { formatPairEntry(it) })
        append("). Reset to 0 by the move; the frames are kept on disk.\n\n")
        // The escaped "\\" puts a single backslash in the text, after "rejected".
        append("To make the zero stick, move the old lights into the rig's rejected\\ folder.")
      }
      is MosaicFramingRequest -> {
        val proposal = request.proposal
        append("\"${proposal.name}\", ${proposal.totalPanels} panels, in $configDisplayName. ")
        // Exactly two panels read "Both"; any other count reads "All N".
        append(if (proposal.totalPanels == 2) "Both panels move together" else
          "All ${proposal.totalPanels} panels move together")
        // When no NINA grid is used, a null refusal reason falls back to "no NINA grid fits it".
        if (proposal.regridded)
          append(", laid out on NINA's own grid.")
        else
          append(
            ", carried as they are: NOT re-laid on NINA's grid, because " +
              "${proposal.regridRefusedReason ?: "no NINA grid fits it"}.",
          )
        append("\n\n")
        append("Panel — Accepted — After the move\n")
        proposal.perPanel.forEach { panel ->
          val outcome = when {
            !panel.rotationChanges -> "no change"
            panel.acceptedSeconds > 0 ->
              "reset to 0, frames kept on disk"
            else -> "moves (nothing accepted)"
          }
          // Zero or negative accepted time shows a bare "0" rather than "0 s".
          append(
            "${panel.panelName} — ${if (panel.acceptedSeconds > 0)
              formatDuration(panel.acceptedSeconds) else "0"} — $outcome\n",
          )
        }
        append(
          "\nTo make the zeros stick, move the moved panels' old lights into the rig's rejected\\ " +
            "folder.",
        )
      }
    }
  }

}
