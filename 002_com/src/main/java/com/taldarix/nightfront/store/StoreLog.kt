package com.taldarix.nightfront.store

/** Warnings of the stores: they go to the error stream, which the app keeps in `nightfront-err.log`. */
object StoreLog {
    fun warn(message: String) = System.err.println(message)
}
