package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.NotificationPreferences
import com.taldarix.nightfront.notify.DeliveryOutcome
import com.taldarix.nightfront.notify.FailureKind
import com.taldarix.nightfront.notify.Notification
import com.taldarix.nightfront.notify.RunStatus
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * One notification dispatch session: sends a finished run's notification through every enabled
 * channel in its own scope, records each outcome in [store], and hands a Telegram chat that
 * moved to [onAdopt] and a Telegram chat that refused the bot to [onBlock].
 */
class NotificationSession(
    private val preferences: () -> NotificationPreferences,
    private val channels: List<NotifyChannel>,
    private val store: NotificationCenter,
    private val onAdopt: (String, String?, String) -> Boolean,
    private val onBlock: (String, String?, Instant) -> Boolean,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun launch(block: suspend CoroutineScope.() -> Unit): Job = scope.launch(block = block)

    /** Reports an ended run whose step is selected while notifications are on; else nothing. */
    fun dispatch(state: SessionState?, notification: (RunStatus) -> Notification) {
        val ended = state as? SessionState.Ended ?: return
        val prefs = preferences()
        if (!prefs.enabled) return
        val n = notification(ended.outcome)
        if (n.stepId !in prefs.steps) return
        launch { report(n) }
    }

    /** Sends [notification] through each channel enabled now, recording every outcome. */
    suspend fun report(notification: Notification) {
        val prefs = preferences()
        for (channel in channels.filter { it.isEnabled(prefs) }) {
            val result = try {
                channel.send(notification, prefs)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                DeliveryOutcome.DeliveryFailure(e.message ?: e.javaClass.simpleName, FailureKind.NETWORK)
            }
            store.record(ChannelDelivery(channel.channel, notification.stepId, notification.title, result, Instant.now()))
            val telegram = prefs.telegram?.takeIf { channel.channel == ChannelKind.TELEGRAM } ?: continue
            when (result) {
                is DeliveryOutcome.Delivered ->
                    result.adoptedChatId?.let { onAdopt(telegram.chatId, telegram.linkedAtUtc, it) }
                is DeliveryOutcome.Unlinked -> onBlock(telegram.chatId, telegram.linkedAtUtc, Instant.now())
                is DeliveryOutcome.DeliveryFailure -> Unit
            }
        }
    }

    /** Waits for the work launched so far; false when it is still running after [timeoutMillis]. */
    suspend fun awaitReady(timeoutMillis: Long): Boolean =
        withTimeoutOrNull(timeoutMillis) { scope.coroutineContext.job.children.toList().joinAll() } != null

    /** Cancels the work in flight and lets each channel drop its client. */
    fun close() {
        scope.cancel()
        channels.forEach { it.reset() }
    }
}
