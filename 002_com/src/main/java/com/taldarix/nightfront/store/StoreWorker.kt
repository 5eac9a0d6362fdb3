package com.taldarix.nightfront.store

import java.awt.EventQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** The background thread that store scans are queued on, so the window's thread never reads the disk. */
object StoreWorker {
    private val executor: ExecutorService by lazy {
        Executors.newSingleThreadExecutor { task -> Thread(task, "nightfront-store-worker").apply { isDaemon = true } }
    }

    /** Whether the caller is the window's (event dispatch) thread. */
    fun onForegroundThread(): Boolean = EventQueue.isDispatchThread()

    fun submit(task: () -> Unit) {
        executor.execute(task)
    }
}
