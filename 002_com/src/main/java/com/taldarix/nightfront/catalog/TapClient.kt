package com.taldarix.nightfront.catalog

import io.ktor.client.HttpClient
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Parameters
import io.ktor.http.isSuccess

/**
 * Posts TAP queries (REQUEST/LANG/FORMAT/query form fields) to SIMBAD's synchronous TAP endpoint
 * and returns the response body. The endpoint is the `nightfront.simbad.tap.url` system property,
 * SIMBAD's own service by default.
 */
class TapClient(private val client: HttpClient) {
    /** Sends [params] and returns the body; a non-success status throws. */
    suspend fun send(params: Parameters): String {
        val response = client.submitForm(url = endpoint(), formParameters = params)
        val body = response.bodyAsText()
        check(response.status.isSuccess()) { "TAP query failed: HTTP ${response.status.value}" }
        return body
    }

    /** Same as [send]; the body is the result table in the requested FORMAT. */
    suspend fun query(params: Parameters): String = send(params)

    private fun endpoint(): String =
        System.getProperty("nightfront.simbad.tap.url", "https://simbad.cds.unistra.fr/simbad/sim-tap/sync")
}
