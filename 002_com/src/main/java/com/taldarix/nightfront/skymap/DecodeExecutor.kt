package com.taldarix.nightfront.skymap

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Runs decode work on ONE dedicated background daemon thread.
 *
 * [submit] queues a task and returns its [DecodeTask]; a task cancelled before it starts is
 * skipped. Cancellation is cooperative: it never interrupts the decode thread, so a running task
 * checks it through [yieldPoint]. [post] is the fire-and-forget form: its tasks are drained on the
 * decode thread, either by the executor or inline at a [yieldPoint]. Failures of either kind are
 * reported to `onUncaught` instead of being thrown.
 */
internal class DecodeExecutor(
    threadName: String = "sky-decode",
    private val onUncaught: (Throwable) -> Unit = {
        System.err.println("[sky-decode] a decode-thread task failed: $it")
    },
    /** Inline-drain budget for [yieldPoint], in ms. */
    private val yieldBudgetMs: Long = YIELD_DRAIN_BUDGET_MS,
) : AutoCloseable {
    /** The sole thread the executor runs on. Exposed for [isOnDecodeThread]. */
    @Volatile private var decodeThread: Thread? = null
    // The factory records the thread it creates, which is what isOnDecodeThread compares against.
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, threadName).apply {
            // As a daemon thread, pending decode work does not keep the JVM alive at exit.
            isDaemon = true
            decodeThread = this
        }
    }

    /**
     * A submitted decode-thread task. [cancel] only sets a flag: the body is skipped if it has not
     * started yet, and a running body sees the flag through [yieldPoint].
     */
    class DecodeTask {
        @Volatile private var cancelled = false
        lateinit var future: Future<*>

        val isCancelled: Boolean get() = cancelled
        fun cancel() {
            cancelled = true
        }

        /** Block until done; throws if [timeoutMs] elapses first. Cancellation does NOT stop the body. */
        @Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class)
        fun awaitResult(timeoutMs: Long = 60_000) {
            // The submitted body catches its own failures, so a timeout or interrupt is the usual
            // way this throws.
            future.get(timeoutMs, TimeUnit.MILLISECONDS)
        }

        /** Poll done-ness without blocking. */
        fun isDone(): Boolean = future.isDone
    }

    // Thread-safe queue of fire-and-forget tasks from [post], drained by [drain].
    private val taskQueue = ConcurrentLinkedQueue<() -> Unit>()

    /**
     * Queue [block] on the decode thread and return its task without waiting. The body is skipped
     * if the task was cancelled before it started; a failure is reported, not thrown.
     */
    fun submit(block: DecodeTask.() -> Unit): DecodeTask {
        val task = DecodeTask()
        task.future = executor.submit {
            // Cancellation is read only once, at start. After that, the body must poll yieldPoint.
            if (!task.isCancelled) {
                try {
                    task.block()
                } catch (e: Throwable) {
                    // Catching here keeps a failing task from ending the executor's thread.
                    reportUncaught(e)
                }
            }
        }
        return task
    }

    /**
     * Run [block] on the decode thread WITHOUT waiting. The executor drains the queue without a
     * budget; same-thread callers may get it run earlier inline at [yieldPoint].
     */
    fun post(block: () -> Unit) {
        taskQueue.add(block)
        // Each post queues its own drain. A later drain that finds the queue already emptied, by
        // an earlier drain or a yieldPoint, exits at once.
        executor.submit { drain() }
    }

    /**
     * Cancellation-aware yield point for work running ON the decode thread: drains the [post] queue
     * inline under [yieldBudgetMs] and reports whether [task] was cancelled. Throws when called
     * from any other thread.
     */
    fun yieldPoint(task: DecodeTask): Boolean {
        // Draining inline off the decode thread would run posted tasks on the caller's thread.
        check(isOnDecodeThread) { "yieldPoint is for the decode thread" }
        drain(budgetMs = yieldBudgetMs)
        return task.isCancelled
    }

    // Pop-and-run until empty or, with a budget, until the deadline passes. A per-task failure is
    // reported and the drain keeps popping; `null` drains without limit.
    private fun drain(budgetMs: Long? = null) {
        val deadline = budgetMs?.let { System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(it) }
        while (true) {
            // onFailure returns a non-null Result, so the loop breaks only when poll finds the
            // queue empty.
            taskQueue.poll()?.runCatching { invoke() }?.onFailure { reportUncaught(it) } ?: break
            // Checked AFTER each task, not before: a partial drain must make progress, so the
            // first task always runs even if the budget is already spent.
            if (deadline != null && System.nanoTime() - deadline >= 0) break
        }
    }

    // A failing handler must not escape onto the decode thread.
    private fun reportUncaught(e: Throwable) {
        // A throwing handler is swallowed so that error reporting can never fail the decode
        // thread.
        try {
            onUncaught(e)
        } catch (ignored: Throwable) {
        }
    }

    /** True when called on the decode thread. */
    val isOnDecodeThread: Boolean get() = Thread.currentThread() === decodeThread

    /** Stop accepting/running work. */
    override fun close() {
        // Submitted tasks that have not started are dropped. Posted blocks left in the queue never
        // run.
        executor.shutdownNow()
    }

    companion object {
        /** Default inline-drain budget for [yieldPoint], in ms. */
        private const val YIELD_DRAIN_BUDGET_MS = 250L
    }
}
