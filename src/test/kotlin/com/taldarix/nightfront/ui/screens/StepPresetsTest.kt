/*
 * Checks three preset functions of the notification editor against one stored preference set:
 * selecting every step the catalog knows, clearing the known steps, and dropping the chat while
 * the bot token stays.
 */
package com.taldarix.nightfront.ui.screens

import com.taldarix.nightfront.app.NotificationPreferences
import com.taldarix.nightfront.app.TelegramPreferences
import com.taldarix.nightfront.ui.NotificationEditor
import kotlin.test.Test
import kotlin.test.assertEquals

class StepPresetsTest {
    private val prefs = NotificationPreferences(
        enabled = true,
        steps = listOf("old-step", "stack"),
        telegram = TelegramPreferences(botToken = "1:a", chatId = "42", chatLabel = "me"),
    )

    @Test
    fun presetsEditStepsAndChat() {
        val all = AllStepsFunctionRef(NotificationEditor)(prefs).steps
        // The known stored "stack" appears once, inside the catalog's list, and the unknown
        // "old-step" is kept and appended after it.
        assertEquals(NotificationPreferences.stepNames + "old-step", all)
        // Only the steps the catalog knows go; an unknown stored id stays.
        assertEquals(listOf("old-step"), NoStepsFunctionRef(NotificationEditor)(prefs).steps)
        val cleared = WithoutTelegramChatFunctionRef(NotificationEditor)(prefs).telegram!!
        // Only the chat id becomes empty. The bot token keeps its stored value.
        assertEquals("" to "1:a", cleared.chatId to cleared.botToken)
    }
}
