package com.taldarix.nightfront.mosaic

import com.taldarix.nightfront.ui.PanelKind
import com.taldarix.nightfront.ui.ScheduleStep
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Each window gets its own SupervisorJob, so one failed child does not cancel the others. The same
 * scope goes to both objects, so cancelling it stops the app's work too.
 */
fun createSession(): AppState {
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
  return AppState(app = ConfigTargets(scopeOverride = scope), scope = scope)
}

/** Shows [view] in [session] at the nightly plan; the editor is opened afresh unless it is already showing there. */
fun openView(session: AppState, view: PanelKind) {
  // True when this view is already showing at the nightly plan.
  val wasPop = session.stage == ScheduleStep.NightlyPlan && session.view == view
  if (view == PanelKind.Editor && !wasPop) session.app.openOrCopy()
  session.view = view
  session.stage = ScheduleStep.NightlyPlan
}
