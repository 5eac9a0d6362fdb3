package com.taldarix.nightfront.app

import com.taldarix.nightfront.model.Location
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsText
import io.ktor.http.encodeURLQueryComponent
import io.ktor.http.isSuccess
import java.time.Instant
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Looks up a comet's or asteroid's orbital elements in JPL's Small-Body Database.
 */
object JplSbdbClient {
    /**
     * Unknown keys are ignored, so fields added to the API's answer do not break parsing.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    sealed interface LookupResult {
        /** The object was found; [motion] holds its elements. */
        data class Found(
            val motion: MotionConfig,
            val fullName: String,
            /** JPL's object id (SPK-ID). Null if the response lacked the field. */
            val spkId: String?,
        ) : LookupResult

        data class Failed(val message: String) : LookupResult

        /** JPL matched several objects; each candidate is a primary designation
         *  paired with its name (empty when JPL gave none). */
        data class Ambiguous(val candidates: List<Pair<String, String>>) : LookupResult
    }

    /** JPL SBDB API request URL. [byDesignation] queries the exact designation
     *  ("des") instead of a search string ("sstr"). */
    fun buildUrl(designation: String, byDesignation: Boolean): String {
        // For example, designation " 1P " with byDesignation true gives
        // "...sbdb.api?des=1P&full-prec=true&phys-par=true".
        val parameter = if (byDesignation) "des" else "sstr"
        return System.getProperty("nightfront.jpl.url", "https://ssd-api.jpl.nasa.gov") + "/sbdb.api" +
            "?$parameter=${designation.trim().encodeURLQueryComponent()}&full-prec=true&phys-par=true"
    }

    /** Fetches and parses one designation. With [confirm] the exact designation
     *  is queried first; if JPL answers that with HTTP 400 or 404, the search
     *  string query is tried once more. */
    suspend fun lookup(
        designation: String,
        client: HttpClient = createClient(),
        now: Instant = Instant.now(),
        confirm: Boolean = false,
    ): LookupResult = try {
        val first = fetch(client, designation, confirm, now)
        if (confirm && first.retryable) {
            // The same now is passed to both attempts, so either result carries the one fetch
            // time.
            val retry = fetch(client, designation, false, now)
            // When the search-string query also fails, the first failure is kept and the API's
            // message is appended, rather than the retry's failure being returned.
            if (retry.result is LookupResult.Failed) first.withDetail() else retry.result
        } else first.result
    } catch (cause: Exception) {
        // Rethrows if this coroutine was cancelled, so cancellation is never turned into a Failed
        // result; only other errors become the message below.
        coroutineContext.ensureActive()
        LookupResult.Failed("JPL SBDB could not be reached (${cause.message ?: cause::class.simpleName})")
    }

    /** One HTTP exchange's parsed outcome: the result, whether the answer
     *  (HTTP 400/404) allows a retry, and the API's message, spliced into the
     *  failure when the retry fails too. */
    private class Attempt(val result: LookupResult, val retryable: Boolean, val detail: String?) {
        fun withDetail(): LookupResult {
            val failed = result as? LookupResult.Failed ?: return result
            val info = detail
            // parseResult may already have used the API message as the failure reason; appending
            // it again would repeat it.
            return if (info.isNullOrBlank() || failed.message.contains(info)) failed
            else LookupResult.Failed("${failed.message}: $info")
        }
    }

    private suspend fun fetch(client: HttpClient, designation: String, byDesignation: Boolean, now: Instant): Attempt {
        val response = client.prepareGet(buildUrl(designation, byDesignation)) {
            header("User-Agent", "NightFront (comet and asteroid elements; fetched on the user's request)")
        }.execute()
        // The body is read before the status is checked, so error answers still supply their
        // "message" for the retry failure.
        val body = response.bodyAsText()
        val status = response.status.value
        // A body that is not a JSON object, or has no message, gives a null detail instead of
        // throwing.
        val detail = runCatching {
            (json.parseToJsonElement(body) as? JsonObject)?.stringField("message")
        }.getOrNull()
        val result = when {
            response.status.isSuccess() -> parseResult(body, now)
            // HTTP 300 (several matches) and 404 still carry a parseable body.
            status == 300 || status == 404 -> parseResult(body, now)
            else -> LookupResult.Failed("JPL SBDB answered $status for \"$designation\"")
        }
        // HTTP 404 is both parsed above and marked retryable, so a "not found" body from the
        // exact-designation query still triggers the search-string query; HTTP 400 is retryable
        // but not parsed.
        return Attempt(result, status == 400 || status == 404, detail)
    }

    fun createClient(): HttpClient = HttpClient(CIO) {
        // Each request may take up to 60 seconds before it fails.
        engine { requestTimeout = 60_000 }
    }

    fun parseResult(body: String, now: Instant): LookupResult {
        val root = runCatching { json.parseToJsonElement(body) as? JsonObject }.getOrNull()
            ?: return LookupResult.Failed("JPL SBDB's answer could not be read")

        // Several objects matched: JPL answers with a "list" instead of "object".
        (root["list"] as? JsonArray)?.let { entries ->
            val candidates = entries.mapNotNull { entry ->
                val obj = entry as? JsonObject ?: return@mapNotNull null
                // Entries without a primary designation are dropped; a missing name becomes "".
                val designation = obj.stringField("pdes") ?: return@mapNotNull null
                designation to (obj.stringField("name") ?: "")
            }
            // A "list" with no entry holding a "pdes" counts as a failure, so Ambiguous never
            // holds an empty candidate list.
            return if (candidates.isEmpty()) {
                LookupResult.Failed("JPL SBDB matched several objects and listed none")
            } else {
                LookupResult.Ambiguous(candidates)
            }
        }

        val objectBlock = root["object"] as? JsonObject
        val orbitBlock = root["orbit"] as? JsonObject
        // Both blocks are needed; the API's own message, when present, becomes the failure reason.
        if (objectBlock == null || orbitBlock == null) {
            val reason = root.stringField("message") ?: "JPL SBDB found no such object"
            return LookupResult.Failed(reason)
        }

        val kindCode = objectBlock.stringField("kind")
        val kind = when {
            // Only the first letter of the kind code matters, so any code starting with "c" counts
            // as a comet.
            kindCode?.startsWith("c") == true -> "comet"
            kindCode?.startsWith("a") == true -> "asteroid"
            // Without a kind code, a prefix marks a comet.
            objectBlock.stringField("prefix") != null -> "comet"
            else -> "asteroid"
        }

        // Elements with no name, or with a value that is not a number, are dropped, so the
        // matching config field below stays null.
        val elements = orEmptyList(orbitBlock["elements"] as? JsonArray).mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            val name = obj.stringField("name") ?: return@mapNotNull null
            val value = obj.stringField("value")?.toDoubleOrNull() ?: return@mapNotNull null
            name to value
        }.toMap()
        // JPL's element epoch.
        val epochJd = orbitBlock.stringField("epoch")?.toDoubleOrNull()
        // Whether the solution carries one of the nongravitational parameters
        // A1/A2/A3; null when "model_pars" is absent.
        val nonGrav = (orbitBlock["model_pars"] as? JsonArray)?.any { element ->
            (element as? JsonObject)?.stringField("name") in NON_GRAV_PARAMETERS
        }
        // Any element missing from the answer is passed as null; the orbit build below decides
        // whether the rest suffice.
        val orbit = OrbitalElementsConfig(
            epochJdTdb = epochJd,
            e = elements["e"],
            q = elements["q"],
            a = elements["a"],
            i = elements["i"],
            om = elements["om"],
            w = elements["w"],
            ma = elements["ma"],
            tp = elements["tp"],
            orbitId = orbitBlock.stringField("orbit_id"),
            nonGravitational = nonGrav,
        )

        // Physical parameters: M1/K1 are kept for comets, H/G for asteroids.
        val physical = orEmptyList(root["phys_par"] as? JsonArray).mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            val name = obj.stringField("name") ?: return@mapNotNull null
            val value = obj.stringField("value")?.toDoubleOrNull() ?: return@mapNotNull null
            name to value
        }.toMap()

        val designation = designationOf(objectBlock)

        // M1/K1 are null for asteroids and H/G are null for comets, even when JPL lists them.
        val motion = MotionConfig(
            kind = kind,
            designation = designation,
            orbitalsName = nameForKind(objectBlock, kind),
            elements = orbit,
            source = "jpl-sbdb",
            fetchedAtUtc = now.toString(),
            m1 = if (kind == "comet") physical["M1"] else null,
            k1 = if (kind == "comet") physical["K1"] else null,
            h = if (kind == "asteroid") physical["H"] else null,
            g = if (kind == "asteroid") physical["G"] else null,
        )
        // Building the orbit validates the elements; a successful answer can
        // still carry elements that cannot be used.
        Planner.buildOrbit(motion, Location(0.0, 0.0)).second?.let { detail ->
            val label = objectBlock.stringField("fullname") ?: designation
            // The orbit was built at latitude and longitude 0 only to check the elements; any
            // detail it returns rejects the whole answer.
            return LookupResult.Failed("JPL SBDB's elements for $label cannot be used: $detail")
        }
        // fullName falls back to the designation, then to "", so it is never null.
        return LookupResult.Found(
            motion,
            fullName = objectBlock.stringField("fullname") ?: designation ?: "",
            spkId = objectBlock.stringField("spkid"),
        )
    }

    /** A primitive field's content, or null when it is missing, not a primitive or JSON null. */
    private fun JsonObject.stringField(name: String): String? =
        (this[name] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content

    /** The array's elements, or an empty list when there is no array. */
    private fun orEmptyList(array: JsonArray?): List<JsonElement> = array ?: emptyList()

    /** JPL's designation with its prefix (e.g. "P") put in front. */
    fun designationOf(objectBlock: JsonObject): String? {
        // Without "des" there is no designation at all, even if a prefix is present.
        val bare = objectBlock.stringField("des") ?: return null
        // For example, des "1" with prefix "P" gives "P/1"; des "1P" stays "1P" because it already
        // ends with the prefix.
        return withPrefix(bare, objectBlock.stringField("prefix"))
    }

    /** Prepends "prefix/" unless the designation already ends with the prefix
     *  or starts with "prefix/". */
    fun withPrefix(designation: String, prefix: String?): String =
        if (prefix != null && !designation.endsWith(prefix) && !designation.startsWith("$prefix/")) {
            "$prefix/$designation"
        } else designation

    /** The object's name. Comets: the trimmed fullname, only when it has the
     *  numbered-comet form. Asteroids: a "<number> <name>" shortname written
     *  as "<number>/<name>". Otherwise null. */
    fun nameForKind(objectBlock: JsonObject, kind: String): String? {
        // With no fullname there is no name for either kind.
        val fullname = objectBlock.stringField("fullname")?.trim() ?: return null
        return when (kind) {
            "comet" -> if (COMET_DESIGNATION.matches(fullname)) fullname else null
            "asteroid" -> objectBlock.stringField("shortname")?.trim()
                ?.let { ASTEROID_SHORTNAME.matchEntire(it) }
                ?.let { "${it.groupValues[1]}/${it.groupValues[2]}" }
            else -> null
        }
    }

    // A numbered comet's fullname with no parenthesized part.
    private val COMET_DESIGNATION = Regex("""^\d+[PDI]/[^()]+$""")
    // "<number> <name>", the name not starting with a digit.
    private val ASTEROID_SHORTNAME = Regex("""^(\d+) ([^()\d][^()]*)$""")
    // The nongravitational acceleration parameters in "model_pars".
    private val NON_GRAV_PARAMETERS = setOf("A1", "A2", "A3")
}
