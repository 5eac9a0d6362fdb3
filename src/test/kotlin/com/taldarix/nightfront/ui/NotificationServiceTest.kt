/*
 * Checks that NotificationService's Send test goes through the session installed with setSession
 * and reaches Telegram. A JDK HttpServer on a free loopback port records each request path and
 * answers with an ok reply. The TelegramBot is pointed at that server.
 */
package com.taldarix.nightfront.ui

import com.sun.net.httpserver.HttpServer
import com.taldarix.nightfront.app.NotificationPreferences
import com.taldarix.nightfront.app.TelegramPreferences
import com.taldarix.nightfront.notify.DeliveryOutcome
import com.taldarix.nightfront.notify.TelegramBot
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class NotificationServiceTest {
    @Test
    fun `Send test reaches the linked Telegram chat through the shared session`() = runBlocking {
        val requests = ConcurrentLinkedQueue<String>()
        // Port 0 lets the system pick a free port, which is read back through server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                requests.add(ex.requestURI.path)
                val bytes = """{"ok":true,"result":{}}""".toByteArray()
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }
        try {
            val store = NotificationCenter()
            val prefs = NotificationPreferences(enabled = true, telegram = TelegramPreferences(botToken = "T", chatId = "42"))
            // The session reads these preferences, sends through the one Telegram channel and
            // records outcomes in store. Both callbacks answer true.
            NotificationService.setSession(
                NotificationSession(
                    preferences = { prefs },
                    channels = listOf(TelegramChannel(TelegramBot(baseUrl = "http://127.0.0.1:${server.address.port}"))),
                    store = store,
                    onAdopt = { _, _, _ -> true },
                    onBlock = { _, _, _ -> true },
                ),
            )
            assertTrue(NotificationService.sendStatus())
            // awaitReady(10_000) must report that sending has finished before the recorded
            // requests are read.
            assertTrue(NotificationService.awaitReady(10_000))
            // The bot token T appears in the path, and exactly one sendMessage request is made.
            assertEquals(listOf("/botT/sendMessage"), requests.toList())
            assertEquals(DeliveryOutcome.Delivered(null), store.entries[ChannelKind.TELEGRAM]?.result)
        } finally {
            server.stop(0)
        }
    }
}
