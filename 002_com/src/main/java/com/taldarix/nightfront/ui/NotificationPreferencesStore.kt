package com.taldarix.nightfront.ui

import androidx.compose.runtime.mutableStateOf
import com.taldarix.nightfront.app.AppPreferencesStore
import com.taldarix.nightfront.app.NotificationPreferences
import java.time.Instant

/**
 * The live notification preferences, loaded from [AppPreferencesStore] on first read. Every
 * change is saved and the stored result read back; the change counts as saved only when that
 * result equals the in-memory preferences.
 *
 * Each read, transform and changed check runs under one lock, so concurrent updates each apply
 * to the latest state. Telegram field updates only apply while the account is still linked to the
 * chat they expected.
 */
object NotificationPreferencesStore {

    private val preferencesLock = Any()
    /**
     * This is held as Compose state so that UI reading the preferences recomposes when they
     * change.
     */
    private val preferencesState = mutableStateOf<NotificationPreferences?>(null)

    /** Serializes saving and comparing the current preferences in [isSavedCorrectly]. */
    private val verifyLock = Any()

    /**
     * This flag is kept separate from the value because the stored preferences may be null;
     * without it, a null result would be reloaded on every read. It is set only after the load
     * returns, so a load that throws is retried on the next read.
     */
    private var loaded = false

    private fun readPreferences(): NotificationPreferences? = preferencesState.value

    private fun writePreferences(v: NotificationPreferences?) {
        preferencesState.value = v
    }

    fun getPreferences(): NotificationPreferences? = synchronized(preferencesLock) {
        if (!loaded) {
            writePreferences(AppPreferencesStore.load().notifications)
            loaded = true
        }
        readPreferences()
    }

    /** The result of [applyUpdate]: [UNCHANGED] when the transform changed nothing, [SAVED] when
     * the saved preferences matched the change, [FAILED] when they did not. */
    enum class UpdateResult { UNCHANGED, SAVED, FAILED }

    /** Applies [u] to the current preferences; false only when the change could not be confirmed
     * as saved. */
    fun update(u: (NotificationPreferences?) -> NotificationPreferences?) : Boolean =  applyUpdate(u) != UpdateResult.FAILED

    fun applyUpdate(u: (NotificationPreferences?) -> NotificationPreferences?): UpdateResult {
        // The transform runs under the lock on the latest preferences; a null or equal result
        // changes nothing.
        synchronized(preferencesLock) {
            // JVM monitors are reentrant, so this can take preferencesLock again and load on first
            // use within the same hold.
            val current = getPreferences()
            u(current)?.takeIf { it != current }?.also(::writePreferences)
        } ?: return UpdateResult.UNCHANGED
        // The save runs after preferencesLock is released, so readers and other updates are not
        // blocked by storage. It writes whatever is current at that moment, which may include a
        // later update.
        return if (isSavedCorrectly()) UpdateResult.SAVED else UpdateResult.FAILED
    }

    /** Saves the current preferences and checks that the stored result equals them. */
    private fun isSavedCorrectly(): Boolean {
        // verifyLock keeps two saves from interleaving, so each compare sees the result of its own
        // write.
        synchronized(verifyLock) {
            val current = synchronized(preferencesLock) { readPreferences() }
            // Null preferences are not written and count as saved.
            return current == null || AppPreferencesStore.setNotificationChannels(
                current.enabled,
                current.steps,
                current.telegram,
                current.pushover,
            ) == current
        }
    }

    /**
     * Replaces the linked Telegram chat id with [chatId], but only while the account is still
     * linked to [expected] at [expectedLinkedAt]; otherwise nothing changes.
     */
    fun updateTelegramField(expected: String, expectedLinkedAt: String?, chatId: String): Boolean =
        update { applyTelegramField(expected, expectedLinkedAt, chatId, it) }

    /**
     * Marks the linked Telegram chat with [sentAtUtc], once, while the account is still linked to
     * [expectedChatId] at [expectedLinkedAtUtc].
     */
    fun markTelegramSent(expectedChatId: String, expectedLinkedAtUtc: String?, sentAtUtc: Instant): Boolean =
        update { applyTelegramSent(expectedChatId, expectedLinkedAtUtc, sentAtUtc, it) }

    private fun applyTelegramField(
        expected: String,
        expectedLinkedAt: String?,
        chatId: String,
        current: NotificationPreferences?,
    ): NotificationPreferences? {
        val tg = current?.telegram ?: return null
        // Both chat id and link time must match, so a change prepared for an earlier link is
        // dropped after a relink.
        if (tg.chatId != expected || tg.linkedAtUtc != expectedLinkedAt) return null
        return current.copy(telegram = tg.copy(chatId = chatId))
    }

    private fun applyTelegramSent(
        expectedChatId: String,
        expectedLinkedAtUtc: String?,
        sentAtUtc: Instant,
        current: NotificationPreferences?,
    ): NotificationPreferences? {
        val tg = current?.telegram ?: return null
        // A non-null blockedAtUtc makes a repeat call return null, so the mark is set only once.
        // The repeat then reports UNCHANGED, which update() treats as success.
        if (tg.chatId != expectedChatId || tg.linkedAtUtc != expectedLinkedAtUtc || tg.blockedAtUtc != null) return null
        return current.copy(telegram = tg.copy(blockedAtUtc = sentAtUtc.toString()))
    }
}
