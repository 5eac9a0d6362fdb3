package com.taldarix.nightfront.mosaic

import com.taldarix.nightfront.ui.ScreenState
import com.taldarix.nightfront.ui.PanelKind
import com.taldarix.nightfront.ui.ScheduleStep
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Each window gets its own SupervisorJob, so one failed child does not cancel the others. The same
 * scope goes to both objects, so cancelling it stops the app's work too.
 */
fun createSession(): ScreenState {
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
  return ScreenState(model = ConfigTargets(scopeOverride = scope), scope = scope)
}

/** Shows [view] in [session] at the nightly plan; the editor is opened afresh unless it is already showing there. */
fun openView(session: ScreenState, view: PanelKind) {
  // True when this view is already showing at the nightly plan.
  val wasPop = session.setup == ScheduleStep.NightlyPlan && session.plan == view
  if (view == PanelKind.Editor && !wasPop) session.model.openOrCopy()
  session.plan = view
  session.setup = ScheduleStep.NightlyPlan
}
