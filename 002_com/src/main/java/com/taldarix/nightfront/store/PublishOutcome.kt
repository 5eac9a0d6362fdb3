package com.taldarix.nightfront.store

/** Outcome of a publish attempt. */
public enum class PublishOutcome { PUBLISHED, NOTHING_TO_PUBLISH, BUSY, FAILED, DISABLED }
