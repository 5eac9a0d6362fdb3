/*
 * Builds per-job endpoint paths under /v1/jobs, inserting the id exactly as given.
 */
package com.taldarix.nightfront.remote

object JobPaths {
    fun jobPath(id: String): String = "/v1/jobs/$id"
    fun cancelPath(id: String): String = "/v1/jobs/$id/cancel"
    fun abandonPath(id: String): String = "/v1/jobs/$id/abandon"
    /**
     * Reuses jobPath, so the events path always shares the job path's prefix.
     */
    fun eventsPath(id: String): String = "${jobPath(id)}/events"
}
