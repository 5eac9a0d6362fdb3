/*
 * Resolves the query through JPL's SBDB lookup, then fetches orbital elements for epochJd with the
 * same client, and turns the LookupResult into one status message in analysis.messages. A found
 * result is applied to the booking through analysis.applyFound, and its message describes how the
 * motion's epoch changed.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.JplHorizons
import com.taldarix.nightfront.app.JplSbdbClient
import io.ktor.client.HttpClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

// Looks up the object at JPL and stores the resulting message under `key`. The client is always
// closed once the lookup finishes or fails; cancellation is passed on.
class SbdbLookupJob(
    private val clientProvider: () -> HttpClient,
    private val query: String,
    private val epochJd: Double,
    private val analysis: AnalysisState,
    private val key: String,
    private val booking: BookingForm,
    private val epoch: JplHorizons.Epoch,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        val result = try {
            // The client is created inside the outer try, so a failure while building it also
            // becomes a Failed result.
            val client = clientProvider()
            try {
                val sbdb = JplSbdbClient.lookup(query, client, confirm = true)
                JplHorizons.fetchOrbit(sbdb, client, epochJd)
            } finally {
                client.close()
            }
        } catch (ex: CancellationException) {
            // Rethrown ahead of the generic catch, which would otherwise turn coroutine
            // cancellation into a Failed message.
            throw ex
        } catch (ex: Exception) {
            JplSbdbClient.LookupResult.Failed("JPL SBDB could not be reached (${ex.message ?: ex::class.simpleName})")
        }
        analysis.messages[key] = when (result) {
            is JplSbdbClient.LookupResult.Failed -> result.message
            is JplSbdbClient.LookupResult.Ambiguous -> {
                // At most four candidate names are listed; seven matches show only the first four.
                val options = result.candidates.take(4).joinToString(", ") { it.first }
                "JPL matched several objects for $query: $options. Nothing was changed."
            }
            is JplSbdbClient.LookupResult.Found -> {
                // The epoch is captured before applying so describeMotion can compare it with the
                // one afterward; either may be null when the booking has no motion.
                val before = booking.motion?.elements?.epochJdTdb
                val error = analysis.applyFound(booking, result.motion)
                if (error != null) error
                else {
                    val after = booking.motion?.elements?.epochJdTdb
                    // The long-window warning is appended only when applyFound succeeded.
                    val suffix = if (epoch.windowTooLong)
                        " Its date window is longer than 360 nights, so some of its nights will read as unreliable until a later Refresh." else ""
                    analysis.describeMotion(before, after) + suffix
                }
            }
        }
    }
}
