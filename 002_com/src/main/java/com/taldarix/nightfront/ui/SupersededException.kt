package com.taldarix.nightfront.ui

/** Signals that a newer screen has superseded the current one. */
internal class SupersededException : RuntimeException("superseded by a newer screen")
