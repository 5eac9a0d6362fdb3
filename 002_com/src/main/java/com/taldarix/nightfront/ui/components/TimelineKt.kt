package com.taldarix.nightfront.ui.components

import androidx.annotation.VisibleForTesting
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.export.labelFilters
import com.taldarix.nightfront.model.LockRun
import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.Reservation
import com.taldarix.nightfront.model.ReservationState
import com.taldarix.nightfront.model.ReservationWalls
import com.taldarix.nightfront.ui.theme.ChartColors
import com.taldarix.nightfront.ui.ReservationPlanner
import java.time.ZoneId

/**
 * The reserved blocks to chart, ordered by start time. [session] supplies each
 * visit block's lock run for its coverage label; `null` leaves the coverage out.
 */
@VisibleForTesting
fun buildTimelineRows(
  walls: ReservationWalls,
  zone: ZoneId,
  session: ImagingSession?,
): List<BlockRule> =
  walls.verdicts
    .filter { it.isReserved }
    .sortedBy { it.target.startEpochSec }
    .map { r ->
      val block = r.target
      // A blank planet name counts as absent, so the joined text never ends in a stray space.
      val planet = block.planetName?.takeIf(String::isNotBlank)
      // For example, host "HD 1" with planet "b" gives "HD 1 b", and with no planet just "HD 1".
      val object_ = listOfNotNull(block.hostLabel, planet).joinToString(" ")
      // Clock range such as "21:10–23:40", formatted in [zone] and joined by an en dash.
      val time = "${ReservationPlanner.formatClock(block.startEpochSec, zone)}–" +
          ReservationPlanner.formatClock(block.endEpochSec, zone)
      BlockRule(
        id = block.id,
        hostLabel = block.hostLabel,
        startEpochSec = block.startEpochSec,
        endEpochSec = block.endEpochSec,
        walled = r.isInfeasible,
        reason = r.infeasibilityReason,
        label =
          when (block.kind) {
            "visit" -> visitLabel(block, r, time, session)
            else ->
              // Target and time, plus " — not honored: <reason>" when the flag is unset.
              if (r.isInfeasible) "$object_ $time"
              else "$object_ $time — not honored: ${r.infeasibilityReason}"
          },
      )
    }

/**
 * A visit block's bar text: `"visit <time> — not honored: <reason>"` when the
 * flag on [r] is unset, else `"visit · <coverage>"` from [session]'s lock run
 * for the block, falling back to `"visit <time>"` when there is no coverage.
 */
@VisibleForTesting
internal fun visitLabel(
  block: Reservation,
  r: ReservationState,
  time: String,
  session: ImagingSession?,
): String {
  if (!r.isInfeasible) return "visit $time — not honored: ${r.infeasibilityReason}"
  // With no session, or no lock run under this reservation id, coverage is null and the label
  // falls back to "visit <time>".
  val lockRun = session?.visitLockRuns?.get(block.id)
  val coverage = coverageSummary(block, lockRun)
  return if (coverage == null) "visit $time" else "visit · $coverage"
}

/**
 * The per-filter frame counts of a visit's [lockRun], as `"<n> <label> …"`,
 * counting only imaging slots. Returns null without a lock run, a visit cycle or
 * filter plans, or when the plans don't match the cycle's units.
 */
@VisibleForTesting
fun coverageSummary(
  block: com.taldarix.nightfront.model.Reservation,
  lockRun: LockRun?,
): String? {
  val cycle = block.visitCycle ?: return null
  val plans = block.filterPlans ?: return null
  // Counts are indexed by plan and labels by unit, so the two lists must line up index for index.
  if (lockRun == null || plans.size != cycle.units.size) return null
  val counts = IntArray(plans.size)
  for (slot in lockRun.slots) {
    if (!slot.isImaging) continue
    // Matches by identity, not equality, so an equal copy of a plan is not counted. Slots whose
    // plan is not in the list are dropped.
    val i = plans.indexOfFirst { it === slot.block?.filterPlan }
    if (i >= 0) counts[i] += slot.numSubframes
  }
  // Every plan gets an entry even at zero, so counts [12, 0] with labels a and b give "12 a 0 b".
  val labels = labelFilters(cycle.units)
  return counts.indices.joinToString(" ") { "${counts[it]} ${labels[it]}" }
}

/**
 * A bar's horizontal span within the plot, in pixels: left edge and width, from
 * the [axis] fractions. The width is floored at [minWidth] so a very short block
 * stays visible.
 */
internal fun barSpan(
  block: BlockRule,
  axis: NightTimeAxis,
  plotStart: Float,
  plotWidth: Float,
  minWidth: Float = 2f,
): Span {
  // For example, plotStart 40, plotWidth 600 and fractions 0.25 and 0.5 give start 190 and width
  // 150.
  val start = plotStart + axis.fractionAt(block.startEpochSec) * plotWidth
  val end = plotStart + axis.fractionAt(block.endEpochSec) * plotWidth
  // A block whose end maps at or before its start still gets [minWidth].
  return Span(start, (end - start).coerceAtLeast(minWidth))
}

/**
 * Distinct row labels, in first-seen order.
 */
internal fun rowNames(blocks: List<BlockRule>): List<String> =
  blocks.map { it.hostLabel }.distinct()

/**
 * Paints a block as a hatched band from [top] down [bandH], with solid edges
 * when walled and dashed ones otherwise. With [showBadge] and room for it, a
 * lock badge sits at the band's leading edge.
 */
internal fun DrawScope.drawVisitBar(
  b: BlockRule,
  span: Span,
  top: Float,
  bandH: Float,
  colors: ChartColors,
  showBadge: Boolean,
) {
  // Walled blocks use their own ink, and the fill, hatch and edge styles below also vary with the
  // walled flag.
  val ink = if (b.walled) colors.walledInk else colors.openInk
  val textSize = 12.dp.toPx()
  // With the run equal to the band height, each hatch line rises at 45°.
  val gap = bandH
  val tickStep = 9.dp.toPx()
  val bandTopLeft = Offset(span.x, top)
  val bandSize = Size(span.width, bandH)

  // Fill over the whole band, fainter unless walled.
  drawRect(
    color = colors.bandFill.copy(alpha = colors.bandFill.alpha * if (b.walled) 1f else 0.45f),
    topLeft = bandTopLeft,
    size = bandSize,
  )
  // Hatch inside the bar, clipped to its bounds.
  clipRect(
    left = span.x,
    top = top,
    right = span.x + span.width,
    bottom = top + bandH,
    clipOp = ClipOp.Intersect,
  ) {
    // Starting one run left of the bar lets the first lines fill the lower-left corner.
    var x = span.x - gap
    val hatch = ink.copy(alpha = if (b.walled) 0.9f else 0.5f)
    while (x < span.x + span.width) {
      drawLine(hatch, Offset(x, top + bandH), Offset(x + gap, top), strokeWidth = 1.6f)
      x += tickStep
    }
  }
  // Edges in the hatch colour, dashed unless walled.
  val edgeWidth = if (b.walled) 1.6f else 1.2f
  val dash = if (b.walled) null else PathEffect.dashPathEffect(floatArrayOf(6f, 4f))
  drawRect(color = ink, topLeft = bandTopLeft, size = bandSize, style = Stroke(edgeWidth, pathEffect = dash))

  // The badge needs at least 24dp of bar width (twice 12dp).
  if (showBadge && span.width >= textSize * 2f) {
    // Centres the 12dp-tall badge within the band, 5px in from the left edge.
    drawCursor(Offset(span.x + 5f, top + (bandH - textSize) / 2f), ink)
  }
}

/**
 * Paints a block as a faint fill with vertical lines at its start and end,
 * dashed unless walled. Draws nothing for an empty band.
 */
internal fun DrawScope.drawBlockBand(
  b: BlockRule,
  span: Span,
  top: Float,
  bandH: Float,
  colors: ChartColors,
) {
  if (bandH <= 0f) return
  val ink = if (b.walled) colors.walledInk else colors.openInk
  drawRect(
    color = colors.bandFill.copy(alpha = colors.bandFill.alpha * if (b.walled) 0.45f else 0.2f),
    topLeft = Offset(span.x, top),
    size = Size(span.width, bandH),
  )
  // A null path effect draws the lines solid.
  val dash = PathEffect.dashPathEffect(floatArrayOf(6f, 4f)).takeIf { !b.walled }
  for (x in listOf(span.x, span.x + span.width)) {
    drawLine(
      ink.copy(alpha = 0.8f),
      Offset(x, top),
      Offset(x, top + bandH),
      strokeWidth = 1.2f,
      pathEffect = dash,
    )
  }
}

/**
 * Draws [b]'s label as one ellipsized line on a rounded chip, past the badge
 * space; skipped when under 24px would be left for the text.
 */
@OptIn(ExperimentalTextApi::class)
internal fun DrawScope.drawBarLabel(
  b: BlockRule,
  span: Span,
  top: Float,
  bandH: Float,
  measurer: TextMeasurer,
  labelStyle: TextStyle,
  colors: ChartColors,
) {
  val textSize = 12.dp.toPx()
  // This leaves room for the badge plus 14px of padding. At density 2 a 100px bar leaves 62px.
  val maxTextWidth = span.width - textSize - 14f
  if (maxTextWidth < 24f) return
  val layout = measurer.measure(
    text = b.label,
    style = labelStyle,
    overflow = TextOverflow.Ellipsis,
    softWrap = false,
    maxLines = 1,
    constraints = Constraints(maxWidth = maxTextWidth.toInt().coerceAtLeast(1)),
  )
  // Padding of 5px on each side and 2px top and bottom, matching the text offset below.
  val chipW = layout.size.width + 10f
  val chipH = layout.size.height + 4f
  // The chip starts 10px past the badge width. The badge itself sits 5px in.
  val chipX = span.x + textSize + 10f
  val chipY = top + (bandH - chipH) / 2f
  drawRoundRect(
    color = colors.labelFill,
    topLeft = Offset(chipX, chipY),
    size = Size(chipW, chipH),
    cornerRadius = CornerRadius(3f, 3f),
  )
  drawText(layout, topLeft = Offset(chipX + 5f, chipY + 2f))
}

/**
 * A small lock badge: a rounded body under a shackle arc, with [origin] as the
 * badge's top-left corner, sized from 12dp.
 */
internal fun DrawScope.drawCursor(origin: Offset, color: Color) {
  val textSize = 12.dp.toPx()
  // The shackle ellipse is 0.9 of the badge height, so its upper half ends at 0.45 of it, where
  // the body begins.
  val bodyTop = origin.y + textSize * 0.45f
  // Rounded body in the lower part of the badge.
  drawRoundRect(
    color = color,
    topLeft = Offset(origin.x, bodyTop),
    size = Size(textSize, textSize - (bodyTop - origin.y)),
    cornerRadius = CornerRadius(2f, 2f),
  )
  // Shackle: the upper half of an ellipse over the body.
  drawArc(
    color = color,
    startAngle = 180f,
    sweepAngle = 180f,
    useCenter = false,
    topLeft = Offset(origin.x + textSize * 0.2f, origin.y),
    size = Size(textSize * 0.6f, textSize * 0.9f),
    style = Stroke(width = 1.8f),
  )
}
