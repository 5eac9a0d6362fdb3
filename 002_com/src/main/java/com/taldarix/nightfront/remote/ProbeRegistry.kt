package com.taldarix.nightfront.remote

/**
 * The hand-maintained compatibility registry: the version each `api`/`job`/`record`
 * light accepts.
 */
public object ProbeRegistry {
    /**
     * The lights as shipped, in insertion order: light name to the version accepted.
     */
    public val all: Map<String, String> =
        linkedMapOf(
            "api" to "v1",
            "job" to "1",
            "record" to "3",
        )
}
