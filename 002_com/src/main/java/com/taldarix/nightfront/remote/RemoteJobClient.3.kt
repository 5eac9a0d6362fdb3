package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.StackGroupExecution
import com.taldarix.nightfront.processing.StackRunRequest
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import kotlinx.coroutines.runBlocking

internal class RemoteJobClient(
    private val host: String,
    private val port: Int,
    private val token: String,
    private val client: HttpClient,
    private val timeoutMillis: Long,
    // Suspends for the given number of milliseconds.
    private val delay: suspend (Long) -> Unit,
    // Maps a count of failed attempts to a wait in milliseconds.
    private val backoffMillis: (Int) -> Long,
) : RunExecutor {

    // Fetches one job record from the server; a 404 refusal naming an unknown job
    // means the job is missing, any other failure is reported with a reason.
    fun fetchJob(jobId: String): JobFetchResult = runBlocking {
        // runBlocking holds the calling thread until the request and the body read finish.
        try {
            val response = client.get {
                url("http://$host:$port${RemotePaths.jobPath(jobId)}")
                header(HttpHeaders.Authorization, "Bearer $token")
            }
            val bodyText = response.bodyAsText()
            val status = response.status.value

            when {
                // Decode failures report only the first line of the message, since a parser
                // message can span several lines.
                status in 200..299 -> try {
                    JobFetchResult.Found(JobRecord.decode(bodyText))
                } catch (e: Throwable) {
                    JobFetchResult.Failed(
                        "${describeSelf()} answered with a job record this build cannot read: " +
                            e.message?.lineSequence()?.firstOrNull(),
                    )
                }

                else -> {
                    // Error bodies need not be refusal JSON, so a parse failure yields null and
                    // the reason falls back to the first 200 characters of the raw body.
                    val refusal = runCatching {
                        WireJson.format.decodeFromString(ServerRefusal.serializer(), bodyText)
                    }.getOrNull()
                    // Missing needs both a 404 and the "unknown-job" code, so a bare 404 whose
                    // body is not a refusal is reported as Failed instead.
                    if (status == 404 && refusal?.code == "unknown-job") {
                        JobFetchResult.Missing
                    } else {
                        val reason = refusal?.reason ?: bodyText.take(200)
                        JobFetchResult.Failed(
                            "${describeSelf()} answered HTTP $status: $reason",
                        )
                    }
                }
            }
        } catch (e: Exception) {
            checkCancellation(e)
            JobFetchResult.Failed(
                "could not reach ${describeSelf()}: ${e.message ?: e::class.simpleName}",
            )
        }
    }

    /**
     * On any failure the records are null and the error text is set; on success the error is null.
     */
    fun listJobs(): Pair<List<JobRecord>?, String?> = runBlocking {
        val result = fetchJobList()
        Pair(result.records, result.error)
    }

    private suspend fun fetchJobList(): JobListing {
        return try {
            val response = client.get {
                url("http://$host:$port/v1/jobs")
                header(HttpHeaders.Authorization, "Bearer $token")
            }
            val bodyText = response.bodyAsText()
            val status = response.status.value

            when {
                status in 200..299 -> try {
                    JobListing(JobRecordList.decode(bodyText).records, error = null, ok = true)
                } catch (e: Throwable) {
                    JobListing(
                        null,
                        "${describeSelf()} listed its jobs in a form this build cannot read: " +
                            e.message?.lineSequence()?.firstOrNull(),
                        ok = true,
                    )
                }

                else -> {
                    val refusal = runCatching {
                        WireJson.format.decodeFromString(ServerRefusal.serializer(), bodyText)
                    }.getOrNull()
                    val reason = refusal?.reason ?: bodyText.take(200)
                    JobListing(null, "${describeSelf()} answered HTTP $status: $reason", ok = true)
                }
            }
        } catch (e: Exception) {
            checkCancellation(e)
            // ok is false only when no answer arrived; every answered request sets ok to true,
            // even an error status or an unreadable listing.
            JobListing(
                null,
                "could not reach ${describeSelf()}: ${e.message ?: e::class.simpleName}",
                ok = false,
            )
        }
    }

    override fun executeStack(
        stack: StackRunRequest,
        configTargets: ConfigTargetList,
        isCancelled: () -> Boolean,
        onEvent: (StackGroupExecution) -> Unit,
    ): RemoteDispatch {
        // Only the dispatch is returned; the second value from submitJob is dropped.
        val (result, _) = submitJob(stack, configTargets, isCancelled, onEvent = onEvent)
        return result
    }
}
