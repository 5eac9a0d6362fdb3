/*
 * Three private function objects, each bound to a NotificationEditor receiver. Each one forwards a
 * NotificationPreferences value to one editor method and returns the edited preferences. They
 * extend FunctionReferenceImpl with arity 1, the method name and a JVM signature, so they report
 * themselves the way a bound Kotlin method reference would. They also implement Function1, so they
 * can be passed wherever a preferences-to-preferences function is expected.
 */
package com.taldarix.nightfront.ui.screens

import com.taldarix.nightfront.app.NotificationPreferences
import com.taldarix.nightfront.ui.NotificationEditor
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Has no state of its own, and its nested classes are private.
 */
class NotificationPresets {

    /** Bound reference to [NotificationEditor.withNoSteps]. */
    private class PrefsWithNoSteps(receiver: Any?) :
        FunctionReferenceImpl(
            1,
            receiver,
            NotificationEditor::class.java,
            "withNoSteps",
            "withNoSteps(Lcom/taldarix/nightfront/app/NotificationPreferences;)" +
                "Lcom/taldarix/nightfront/app/NotificationPreferences;", 0
        ),
        Function1<NotificationPreferences, NotificationPreferences> {

        /**
         * The receiver is stored as Any?, so the cast fails at call time unless a
         * NotificationEditor was passed to the constructor.
         */
        fun apply(preferences: NotificationPreferences): NotificationPreferences = (receiver as NotificationEditor).withNoSteps(preferences)

        /**
         * This is the Function1 entry point, and it simply delegates to apply.
         */
        override fun invoke(preferences: NotificationPreferences): NotificationPreferences = apply(preferences)
    }

    /** Bound reference to [NotificationEditor.withoutTelegramChat]. */
    private class PrefsWithoutTelegram(receiver: Any?) :
        FunctionReferenceImpl(
            1,
            receiver,
            NotificationEditor::class.java,
            "withoutTelegramChat",
            "withoutTelegramChat(Lcom/taldarix/nightfront/app/NotificationPreferences;)" +
                "Lcom/taldarix/nightfront/app/NotificationPreferences;", 0
        ),
        Function1<NotificationPreferences, NotificationPreferences> {

        /**
         * This relies on the same receiver cast as PrefsWithNoSteps.apply, but calls
         * withoutTelegramChat.
         */
        fun apply(preferences: NotificationPreferences): NotificationPreferences = (receiver as NotificationEditor).withoutTelegramChat(preferences)

        override fun invoke(preferences: NotificationPreferences): NotificationPreferences = apply(preferences)
    }

    /** Bound reference to [NotificationEditor.withAllSteps]. */
    private class PrefsWithAllSteps(receiver: Any?) :
        FunctionReferenceImpl(
            1,
            receiver,
            NotificationEditor::class.java,
            "withAllSteps",
            "withAllSteps(Lcom/taldarix/nightfront/app/NotificationPreferences;)" +
                "Lcom/taldarix/nightfront/app/NotificationPreferences;", 0
        ),
        Function1<NotificationPreferences, NotificationPreferences> {

        /**
         * Again the receiver is cast first, and the call goes to withAllSteps.
         */
        fun apply(preferences: NotificationPreferences): NotificationPreferences = (receiver as NotificationEditor).withAllSteps(preferences)

        /**
         * Routes Function1 calls to apply.
         */
        override fun invoke(preferences: NotificationPreferences): NotificationPreferences = apply(preferences)
    }
}
