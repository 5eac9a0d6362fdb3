package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.NotificationPreferences
import com.taldarix.nightfront.notify.ErrorDescriber
import com.taldarix.nightfront.notify.MessageDecorator
import com.taldarix.nightfront.notify.Notification
import com.taldarix.nightfront.notify.NotifyClient
import com.taldarix.nightfront.notify.PushoverClient
import com.taldarix.nightfront.notify.PushoverCredentials
import com.taldarix.nightfront.notify.RunStatus
import com.taldarix.nightfront.notify.TelegramBot
import io.ktor.client.HttpClient
import java.util.concurrent.CancellationException

/**
 * The shared notification dispatch session, started by [start];
 * `nightfront.notify.disabled` starts none, so dispatch becomes a no-op. The
 * observable part (remembered outcomes, failure log, the preferences panel's
 * validation line) is the long-held [store]; the session is volatile and
 * replaceable (see [setSession]).
 */
object NotificationService {
    val store = NotificationCenter()

    /**
     * Read without a lock by dispatch, launch and validation callers, so a replacement must be
     * visible to them at once.
     */
    @Volatile
    private var session: NotificationSession? = null

    /** `-Dnightfront.notify.disabled=true`. */
    fun isDisabled(): Boolean =
        System.getProperty("nightfront.notify.disabled")?.trim()?.lowercase() == "true"

    /** Starts the dispatch session (synchronous). */
    fun start(): Boolean {
        if (isDisabled()) return false
        // Load the preferences store before the session reads it, and look up the
        // default source name on a background daemon thread.
        NotificationPreferencesStore.getPreferences()
        // As a daemon thread, it never keeps the JVM alive at shutdown.
        Thread(::lookupHostname, "nightfront-notify-hostname").apply {
            isDaemon = true
        }.start()
        setSession(
            NotificationSession(
                preferences = ::preferences,
                channels = defaultChannels(),
                store = store,
                onAdopt = NotificationPreferencesStore::updateTelegramField,
                onBlock = NotificationPreferencesStore::markTelegramSent,
            ),
        )
        return true
    }

    /**
     * Installs [replacement] as the session, closing the displaced one; passing
     * the current session is a no-op.
     */
    fun setSession(replacement: NotificationSession) {
        val previous = session
        // Without this check, installing the current session again would close it.
        if (previous === replacement) return
        // Publishes the replacement before closing the old one, so new work never targets a
        // session that is closing.
        session = replacement
        previous?.close()
    }

    /** Fire-and-forget completion dispatch through the shared session; a no-op before [start]. */
    fun dispatch(state: SessionState?, notification: (RunStatus) -> Notification) {
        // Dropped silently when no session exists, such as before start or when disabled.
        session?.dispatch(state, notification)
    }

    /** The preferences-panel status test (see [NotificationSession.report]). */
    fun sendStatus(): Boolean {
        // Captured once so the report runs on this same session even if another is installed
        // meanwhile.
        val live = session ?: return false
        live.launch { live.report(Notification.testEvent(RunReportFactory.defaultSourceName())) }
        return true
    }

    /**
     * Validates Pushover credentials in the session scope, publishing the outcome
     * as the Preferences validation line; untyped errors route through
     * [ErrorDescriber] with the credentials masked. False before [start].
     */
    fun validateCredentials(token: String, user: String): Boolean {
        val live = session ?: return false
        // Runs before launching so the panel shows the in-flight state immediately.
        store.pause()
        live.launch {
            // One client per validation: close it in finally so its connection
            // is not leaked.
            val client = PushoverClient(PushoverCredentials(token, user), clientFactory())
            try {
                store.begin(NotificationEditor.pushoverStatus(client.fetchDevices()))
            } catch (e: CancellationException) {
                // Clears the in-flight state on cancellation, then rethrows so cancellation still
                // propagates. This catch must come before Exception, because CancellationException
                // is an Exception.
                store.begin(null)
                throw e
            } catch (e: Exception) {
                // Both credentials are treated as secrets, masked in the error description and in
                // the final message.
                val credentials = MessageDecorator(listOf(token, user))
                val message = credentials.redact(
                    "Pushover: validation failed unexpectedly " +
                        "(${ErrorDescriber.describe(e, credentials)})",
                )
                store.begin(NotificationEditor.Line("✗ $message", isError = true))
            } finally {
                // Runs on success, failure and cancellation alike.
                client.reset()
            }
        }
        return true
    }

    /**
     * Suspends until the current session's setup has settled; immediate `true`
     * before [start].
     */
    suspend fun awaitReady(timeoutMillis: Long = 5_000L): Boolean =
        session?.awaitReady(timeoutMillis) ?: true

    /** The notification channels: Telegram, then Pushover. */
    fun defaultChannels(): List<NotifyChannel> = listOf(
        TelegramChannel(TelegramBot(clientFactory = clientFactory())),
        PushoverChannel(PushoverClient(httpClientFactory = clientFactory())),
    )

    /**
     * Hands out a factory rather than a client, so each caller opens and closes its own.
     */
    fun clientFactory(): () -> HttpClient = ::createClient

    private fun lookupHostname() {
        // Best-effort: a failure is ignored so the daemon thread never dies on it.
        runCatching { RunReportFactory.defaultSourceName() }
    }

    private fun preferences(): NotificationPreferences =
        NotificationEditor.orDefaults(NotificationPreferencesStore.getPreferences())

    /**
     * Checked on every call, so a client is refused whenever the property reads true at that
     * moment.
     */
    private fun createClient(): HttpClient = if (isDisabled()) {
        // Never open a connection while notifications are disabled.
        error("notifications are disabled in this JVM (nightfront.notify.disabled)")
    } else {
        NotifyClient.createClient()
    }
}
