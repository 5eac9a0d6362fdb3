/*
 * Marks a logged NINA trigger event as either started or failed.
 */
package com.taldarix.nightfront.ninalog

enum class TriggerEventKind { STARTED, FAILED }
