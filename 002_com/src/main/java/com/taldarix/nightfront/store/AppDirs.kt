package com.taldarix.nightfront.store

import java.nio.file.Path

/** Where the shared stores keep this computer's working copies, and where their warnings go. */
object AppDirs {
    /** The app's data folder, the one holding `nightfront.db` and the `stores` folder. */
    fun dataDir(): Path = LocalStore.folder

    /** The warning sink the stores report through (the local store's). */
    fun logger(): (String) -> Unit = LocalStore::log
}
