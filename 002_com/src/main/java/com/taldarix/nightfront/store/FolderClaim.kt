package com.taldarix.nightfront.store

/** Whether a store still holds a folder: it does, the folder is gone or given to another, or it can't be reached. */
enum class FolderClaim { OWNED, GONE, UNREACHABLE }
