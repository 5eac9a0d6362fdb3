/*
 * Binds one NotificationEditor into a preferences-to-preferences function, so its
 * withoutTelegramChat transform can be passed wherever such a function is expected.
 */
package com.taldarix.nightfront.ui.screens

import com.taldarix.nightfront.app.NotificationPreferences
import com.taldarix.nightfront.ui.NotificationEditor

internal class WithoutTelegramChatFunctionRef(
    private val receiver: NotificationEditor,
) : Function1<NotificationPreferences, NotificationPreferences> {
    override fun invoke(p1: NotificationPreferences): NotificationPreferences = receiver.withoutTelegramChat(p1)
}
