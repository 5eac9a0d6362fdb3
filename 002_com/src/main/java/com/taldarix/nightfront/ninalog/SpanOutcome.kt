/*
 * Gives how a span ended; FAILED light items count as neither completed nor interrupted.
 */
package com.taldarix.nightfront.ninalog

enum class SpanOutcome { FINISHED, FAILED, INTERRUPTED }
