/*
 * Declares the three states a path can be in: owned, gone or unreachable.
 */
package com.taldarix.nightfront.store

enum class PathState { OWNED, GONE, UNREACHABLE }
