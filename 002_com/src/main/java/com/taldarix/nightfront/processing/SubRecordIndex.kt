package com.taldarix.nightfront.processing

import com.taldarix.nightfront.store.LocalStore
import com.taldarix.nightfront.store.RowSync

/** The sub records (headers and measurements) that the local store keeps under a scope label. */
object SubRecordIndex {
    /** Drops every sub record stored under [label]; a store that is off or given up is left alone. */
    fun forgetScope(label: String) {
        val store = LocalStore.openDefault()?.takeUnless { it.isGivenUp } ?: return
        store.write { RowSync.ScopedSync(label).clearRows(it, label) }
    }
}
