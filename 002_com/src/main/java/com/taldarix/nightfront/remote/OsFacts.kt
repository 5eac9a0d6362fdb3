/*
 * A serializable record of an operating system's name, version and architecture.
 */
package com.taldarix.nightfront.remote

import kotlinx.serialization.Serializable

@Serializable
data class OsFacts(val name: String, val version: String, val arch: String)
