/*
 * Wraps a relative path string as an inline serializable value.
 */
package com.taldarix.nightfront.remote

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class TreePath(val rel: String)
