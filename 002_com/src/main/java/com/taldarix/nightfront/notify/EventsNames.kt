/*
 * Gives the notify package its own names for classes declared in the events package; each is a
 * typealias, so either name denotes the same type and values pass between packages without
 * conversion.
 */
package com.taldarix.nightfront.notify

import com.taldarix.nightfront.events.BotIdentity as EventsBotIdentity
import com.taldarix.nightfront.events.ErrorFormatter
import com.taldarix.nightfront.events.ExcludedStep
import com.taldarix.nightfront.events.FailureKind as EventsFailureKind
import com.taldarix.nightfront.events.HttpClientHolder as EventsHttpClientHolder
import com.taldarix.nightfront.events.NotificationEvent
import com.taldarix.nightfront.events.PushoverCredentials as EventsPushoverCredentials
import com.taldarix.nightfront.events.PushoverUser
import com.taldarix.nightfront.events.RunStatus as EventsRunStatus
import com.taldarix.nightfront.events.SecretRedactor
import com.taldarix.nightfront.events.TelegramCredentials

// The notification classes stand once, in the older events package; these are the names this
// package knows them by.
typealias FailureKind = EventsFailureKind
typealias RunStatus = EventsRunStatus
typealias Notification = NotificationEvent
/**
 * MessageDecorator and Redactor both name SecretRedactor, so code typed against one accepts values
 * of the other.
 */
typealias MessageDecorator = SecretRedactor
typealias Redactor = SecretRedactor
typealias ErrorDescriber = ErrorFormatter
typealias HttpClientHolder = EventsHttpClientHolder
/**
 * BotIdentity and BotInfo both alias EventsBotIdentity; retargeting only one would split types
 * that callers now share.
 */
typealias BotIdentity = EventsBotIdentity
typealias BotInfo = EventsBotIdentity
typealias BotCredentials = TelegramCredentials
typealias PushoverCredentials = EventsPushoverCredentials
typealias DeviceList = PushoverUser
typealias BackgroundTask = ExcludedStep
