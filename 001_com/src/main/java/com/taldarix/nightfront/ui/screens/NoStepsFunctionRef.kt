/*
 * Binds one NotificationEditor into a preferences-to-preferences function, so its withNoSteps
 * transform can be passed wherever such a function is expected.
 */
package com.taldarix.nightfront.ui.screens

import com.taldarix.nightfront.app.NotificationPreferences
import com.taldarix.nightfront.ui.NotificationEditor

internal class NoStepsFunctionRef(
    private val receiver: NotificationEditor,
) : Function1<NotificationPreferences, NotificationPreferences> {
    override fun invoke(p1: NotificationPreferences): NotificationPreferences = receiver.withNoSteps(p1)
}
