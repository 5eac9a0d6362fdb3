package com.taldarix.nightfront.remote

/** The outcome of looking up a path in the tree. */
sealed interface TreeLookup<out T> {
    /** The path was found; [job] is what it maps to. */
    data class Ok<out T>(val job: T) : TreeLookup<T>

    /** No entry in the tree claims the [absolute] path. */
    data class PathNotInTree(val absolute: String) : TreeLookup<Nothing>
}
