/*
 * Holds a store peer's folder, slug, name, generation, last publish time and problem.
 */
package com.taldarix.nightfront.store

import java.time.Instant

data class StorePeer(
    val folder: String,
    val slug: String,
    val name: String,
    private val generation: Long?,
    val lastPublished: Instant?,
    val problem: String?
)
