package com.taldarix.nightfront.util

/** The throwable's message for a status line, or its class name when it has none. */
fun Throwable.readableMessage(): String = message?.takeIf { it.isNotBlank() } ?: javaClass.simpleName
