/*
 * Checks the Pushover and Telegram clients against a local HTTP server that records each request
 * and answers from a queue the test fills beforehand. Each client is given a delay function that
 * records the wait instead of sleeping, so retries show up in waits without slowing the test. The
 * third test sets the disabled system property and expects no request to reach the server.
 */
package com.taldarix.nightfront.notify

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class NotifyClientTest {
    /**
     * Each entry is the request path, a space, then the body text; it is a CopyOnWriteArrayList
     * because the server's handler thread appends to it while the test reads it.
     */
    private val requests = CopyOnWriteArrayList<String>()
    /**
     * Status and body pairs, each taken by one request in the order they were queued.
     */
    private val replies = ArrayDeque<Pair<Int, String>>()
    /**
     * Port 0 on the loopback address lets the system choose a free port, which base then reads
     * back from the server.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            requests += exchange.requestURI.path + " " + exchange.requestBody.readBytes().decodeToString()
            val (status, body) = synchronized(replies) { replies.removeFirst() }
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    private val waits = CopyOnWriteArrayList<Long>()
    private val note = Notification("stack", RunStatus.SUCCEEDED, "NightFront · Stack finished", "3 groups stacked", endedAt = Instant.EPOCH)

    @AfterTest
    fun stop() = server.stop(0)

    @Test
    fun `Pushover posts the message form and a 5xx is retried once before it is reported`() = runBlocking {
        val client = PushoverClient(PushoverCredentials("app-token", "user-key"), delay = { waits += it }, baseUrl = base)
        replies += 200 to """{"status":1}"""
        assertEquals(DeliveryOutcome.Delivered(), client.send(note))
        assertTrue(requests.single().startsWith("/1/messages.json token=app-token&user=user-key&message=3+groups+stacked"))

        replies += 503 to "down"
        replies += 502 to "still down"
        val failed = assertIs<DeliveryOutcome.DeliveryFailure>(client.send(note))
        assertEquals(FailureKind.SERVER, failed.kind)
        assertTrue(failed.message.endsWith("after one retry"), failed.message)
        // Exactly one wait of 5,000 ms was recorded, between the 503 and the retry that got 502.
        assertEquals(listOf(5_000L), waits)
    }

    @Test
    fun `Telegram sends to the linked chat and a 403 unlinks it with the token redacted`() = runBlocking {
        val bot = TelegramBot(BotCredentials("123:secret", "42"), delayFunction = { waits += it }, baseUrl = base)
        replies += 200 to """{"ok":true,"result":{}}"""
        assertEquals(DeliveryOutcome.Delivered(null), bot.sendNotification(note))
        assertTrue(requests.single().startsWith("/bot123:secret/sendMessage chat_id=42&text="))

        // The error description contains the bot token, which the Unlinked message must not
        // repeat.
        replies += 403 to """{"ok":false,"description":"bot was blocked by 123:secret"}"""
        val unlinked = assertIs<DeliveryOutcome.Unlinked>(bot.sendNotification(note))
        assertTrue("secret" !in unlinked.message)
        // No wait was recorded, so a 403 is not retried.
        assertTrue(waits.isEmpty())
    }

    @Test
    fun `the disabled property stops every send before it reaches the network`() = runBlocking {
        // The value is padded and upper-case, so the property must be read trimmed and without
        // regard to case.
        System.setProperty("nightfront.notify.disabled", " TRUE ")
        try {
            val outcome = PushoverClient(PushoverCredentials("a", "u"), delay = { waits += it }, baseUrl = base).send(note)
            val failed = assertIs<DeliveryOutcome.DeliveryFailure>(outcome)
            assertEquals(FailureKind.NETWORK, failed.kind)
            assertTrue(requests.isEmpty())
        } finally {
            System.clearProperty("nightfront.notify.disabled")
        }
    }
}
