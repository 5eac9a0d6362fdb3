/*
 * Tests NotificationSession's dispatch and report against a local HTTP server that plays the
 * Telegram Bot API. Each test queues replies before it acts. The server hands replies out in
 * request order and answers 500 once the queue is empty. The session reads prefs through a lambda,
 * so a test can change prefs between dispatches. The onAdopt and onBlock callbacks record what the
 * session passes to them, and outcomes are read from the NotificationCenter store.
 */
package com.taldarix.nightfront.ui

import com.sun.net.httpserver.HttpServer
import com.taldarix.nightfront.app.NotificationPreferences
import com.taldarix.nightfront.app.TelegramPreferences
import com.taldarix.nightfront.notify.DeliveryOutcome
import com.taldarix.nightfront.notify.Notification
import com.taldarix.nightfront.notify.RunStatus
import com.taldarix.nightfront.notify.TelegramBot
import java.net.InetSocketAddress
import java.time.Instant
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class NotificationSessionTest {
    /** A local Telegram Bot API: each request takes the next (status, body) reply. */
    private val replies = ConcurrentLinkedQueue<Pair<Int, String>>()
    private val requests = ConcurrentLinkedQueue<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            requests.add(ex.requestURI.path)
            // poll takes replies first in, first out. An empty queue gives a 500 with an empty
            // JSON body.
            val (status, body) = replies.poll() ?: (500 to "{}")
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }

    @AfterTest
    fun stop() = server.stop(0)

    private val store = NotificationCenter()
    private val adopted = mutableListOf<String>()
    private val blocked = mutableListOf<String>()
    /**
     * Only the stack step is selected. The Telegram link has bot token T, chat 42 and linkedAtUtc
     * set.
     */
    private var prefs = NotificationPreferences(
        enabled = true,
        steps = listOf("stack"),
        telegram = TelegramPreferences(botToken = "T", chatId = "42", linkedAtUtc = "L"),
    )
    /**
     * onAdopt records "old chat->new chat" and onBlock records the blocked chat; both return true.
     */
    private val session = NotificationSession(
        preferences = { prefs },
        channels = listOf(TelegramChannel(TelegramBot(baseUrl = "http://127.0.0.1:${server.address.port}"))),
        store = store,
        onAdopt = { chat, _, new -> adopted += "$chat->$new"; true },
        onBlock = { chat, _, _ -> blocked += chat; true },
    )
    /**
     * Builds a stack-step notification with the given status, and endedAt fixed at the epoch.
     */
    private val finished = { status: RunStatus -> Notification("stack", status, "Stack", "done", endedAt = Instant.EPOCH) }

    @Test
    fun `a finished run goes out through Telegram and its outcome is remembered`() = runBlocking {
        // The first send is refused with a migrate_to_chat_id of 77 and the second is accepted, so
        // two sendMessage requests are expected.
        replies += 400 to """{"ok":false,"parameters":{"migrate_to_chat_id":77}}"""
        replies += 200 to """{"ok":true,"result":{}}"""
        session.dispatch(SessionState.Ended(RunStatus.SUCCEEDED), finished)
        assertTrue(session.awaitReady(10_000))
        assertEquals(listOf("/botT/sendMessage", "/botT/sendMessage"), requests.toList())
        // The delivered outcome carries the new chat id 77, and onAdopt was told that chat 42
        // moved to 77.
        assertEquals(DeliveryOutcome.Delivered("77"), store.entries[ChannelKind.TELEGRAM]?.result)
        assertEquals(listOf("42->77"), adopted)
    }

    @Test
    fun `a bot the chat blocked is marked and logged as a failure`() = runBlocking {
        // A 403 whose description says the bot was blocked by the user.
        replies += 403 to """{"ok":false,"description":"Forbidden: bot was blocked by the user"}"""
        // No awaitReady follows, so the outcome is already stored when report returns.
        session.report(finished(RunStatus.FAILED))
        assertIs<DeliveryOutcome.Unlinked>(store.entries[ChannelKind.TELEGRAM]?.result)
        assertEquals(listOf("42"), blocked)
        // The block is stored as Unlinked for the channel and is also counted as one failure.
        assertEquals(1, store.failures.size)
    }

    @Test
    fun `nothing is sent for a detached run, an unselected step or with notifications off`() = runBlocking {
        // A detached run sends nothing.
        session.dispatch(SessionState.Detached, finished)
        // The import step is not among the selected steps.
        session.dispatch(SessionState.Ended(RunStatus.SUCCEEDED)) { finished(it).copy(stepId = "import") }
        // prefs is read on each dispatch, so turning notifications off takes effect on the next
        // call.
        prefs = prefs.copy(enabled = false)
        session.dispatch(SessionState.Ended(RunStatus.SUCCEEDED), finished)
        assertTrue(session.awaitReady(10_000))
        assertTrue(requests.isEmpty())
        // None of the three dispatches made a request or stored an outcome.
        assertTrue(store.entries.isEmpty())
    }
}
