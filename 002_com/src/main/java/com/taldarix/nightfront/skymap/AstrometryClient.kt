/*
 * Plate-solves an image through the astrometry.net web API and returns an AstrometryNetResult
 * instead of throwing. The work is split in two. prepare checks the key and the hints and turns
 * the source into a JPEG without any network traffic. solvePrepared logs in, uploads, polls first
 * the submission and then the job, and fetches and parses the WCS header. A step that fails deep
 * inside raises a private SolveException, and the public entry points catch it and return the
 * failure it carries, with a MessageDecorator holding the key, and later the session, to redact
 * those values from messages.
 */
package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.notify.ErrorDescriber
import com.taldarix.nightfront.notify.MessageDecorator
import com.taldarix.nightfront.skymap.DegreeFormat.LoadFailure
import com.taldarix.nightfront.skymap.DegreeFormat.LoadSuccess
import com.taldarix.nightfront.skymap.WcsReadResult.ReadFailure
import com.taldarix.nightfront.skymap.WcsReadResult.ReadSuccess
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.nio.file.Files
import java.util.UUID
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * The http://nova.astrometry.net web service: the community plate solver.
 *
 * The protocol:
 *  1. `POST /api/login` with `request-json={"apikey":...}` → a session id.
 *  2. `POST /api/upload` (multipart: `request-json` + the JPEG in `file`) → a
 *     NUMBER — the *submission* id, not a job id.
 *  3. Poll `GET /api/submissions/{id}` until `jobs` carries an id; then poll
 *     `GET /api/jobs/{job}` until `success`.
 *  4. `GET /wcs_file/{job}` → a FITS header we parse with our own [FrameFormats].
 *
 * Images go up as JPEG.
 */
class AstrometryClient(
    private val apiKey: String?,
    private val baseUrl: String = System.getProperty("nightfront.astrometry.url", "https://nova.astrometry.net"),
    /** Total wall-clock budget per solve. */
    private val overallTimeoutMs: Long = 15 * 60_000L,
    private val pollIntervalMs: Long = 5_000L,
    private val connectTimeoutMs: Int = 15_000,
    private val readTimeoutMs: Int = 60_000,
) {
    // [prepare] does the cheap, can-fail work once (validate, decode the source,
    // JPEG-encode the POST body); [solvePrepared] runs a prepared job.
    // [solve] is `solvePrepared(prepare(request))`.

    /** The JPEG-encoded frame the client posts, plus its geometry. */
    class PreparedImage(
        val jpeg: ByteArray,
        val widthPx: Int,
        val heightPx: Int,
        val sourceWidthPx: Int,
        val sourceHeightPx: Int,
    )

    /** The prepared job handle [prepare] returns. */
    class PreparedJob(
        val hints: AstrometryNetRequest,
        val session: String,
        val prepared: PreparedImage?,
        val failure: AstrometryNetResult?,
    )

    /** Thrown to abort a solve with a specific [failure] from deep in a step; carries no stack trace. */
    private class SolveException(val failure: AstrometryNetResult) : RuntimeException(null, null, false, false)

    /**
     * Any failure found by prepare comes back unchanged, because solvePrepared returns job.failure
     * before doing anything else.
     */
    fun solve(request: AstrometryNetRequest, cancel: CancelToken): AstrometryNetResult =
        solvePrepared(prepare(request), cancel)

    /**
     * Validate + decode + JPEG-encode the source once, covering the failures that need
     * no session (empty key, bad hints, unreadable source). A blank key counts as no key.
     */
    fun prepare(request: AstrometryNetRequest): PreparedJob {
        /**
         * The trimmed key is stored in the job and later sent to login, so surrounding whitespace
         * never reaches the server.
         */
        val key = apiKey?.trim().orEmpty()
        if (key.isEmpty()) {
            // The failure is stored in the returned job, not thrown, so the caller still gets a
            // handle and solvePrepared hands this failure straight back.
            return PreparedJob(
                request, key, null,
                AstrometryNetResult.AstrometryNoApiKey("no nova.astrometry.net API key is set"),
            )
        }
        // Reject bad hints before the source is decoded.
        describeHintError(request)?.let { message ->
            return PreparedJob(
                request, key, null,
                AstrometryNetResult.AstrometryFailed(SolveErrorKind.BAD_HINTS, message),
            )
        }
        /**
         * loadJpeg reports expected problems (a missing file, an undecodable image, no JPEG
         * writer) through fail, which arrives here as SolveException. Any other exception is
         * reported as a NETWORK failure with the key redacted.
         */
        return try {
            PreparedJob(request, key, loadJpeg(request), null)
        } catch (solve: SolveException) {
            PreparedJob(request, key, null, solve.failure)
        } catch (unexpected: Exception) {
            PreparedJob(
                request, key, null,
                AstrometryNetResult.AstrometryFailed(
                    SolveErrorKind.NETWORK,
                    ErrorDescriber.describe(unexpected, MessageDecorator(listOf(key))),
                ),
            )
        }
    }

    /** Run a prepared job: login → upload → poll to completion → parse the WCS. */
    fun solvePrepared(job: PreparedJob, cancel: CancelToken): AstrometryNetResult {
        // A failure recorded by prepare takes precedence, so no login is attempted for a job that
        // never got an image.
        job.failure?.let { return it }
        // prepare fills exactly one of prepared and failure, so this branch only matters for a
        // PreparedJob built some other way.
        val prepared = job.prepared
            ?: return AstrometryNetResult.AstrometryFailed(SolveErrorKind.BAD_INPUT, "nothing was prepared")
        val request = job.hints
        val key = job.session // the prepared handle carries the trimmed key
        // This is a var because the catch below must use whichever decorator is current when a
        // step fails, so an error during login can only redact the key.
        var decorator = MessageDecorator(listOf(key))

        try {
            // One absolute nanoTime deadline covers the whole solve. With the default 15 minutes
            // it lies 900,000 ms × 1,000,000 = 9×10^11 ns ahead, and every checkDeadline compares
            // against it.
            val deadline = System.nanoTime() + overallTimeoutMs * 1_000_000

            checkDeadline(cancel, deadline)
            val session = login(key, decorator, cancel, deadline)
            // The decorator is rebuilt after login so that the session id is scrubbed, along with
            // the key, from error text raised by every later step.
            decorator = MessageDecorator(listOf(key, session))

            checkDeadline(cancel, deadline)
            val submissionId = upload(request, prepared, session, decorator, cancel, deadline)

            // The job id needed for the status checks and the WCS only appears after the service
            // queues the submission, which is why two polling loops run in sequence.
            val jobId = awaitJobId(submissionId, decorator, cancel, deadline)
            awaitJobSuccess(jobId, decorator, cancel, deadline)

            val (wcs, sipPresent) = fetchWcs(jobId, prepared, request, decorator, cancel, deadline)
            return AstrometryNetResult.AstrometryNetSolved(wcs, sipPresent, submissionId, jobId)
        } catch (solve: SolveException) {
            return solve.failure
        } catch (unexpected: Exception) {
            return AstrometryNetResult.AstrometryFailed(
                SolveErrorKind.NETWORK, ErrorDescriber.describe(unexpected, decorator),
            )
        }
    }

    /**
     * Load the source through [AstapSolver]'s loader and encode it as JPEG.
     */
    private fun loadJpeg(request: AstrometryNetRequest): PreparedImage {
        if (!Files.isRegularFile(request.source)) {
            fail(SolveErrorKind.BAD_INPUT, "${request.source.fileName} is not a readable file")
        }
        // The loaded image may differ in size from the source, so both sizes are kept: the scale
        // hint and the returned WCS must be converted between the two pixel grids.
        val loaded = AstapSolver.probeImage(request.source)
        return when (loaded) {
            is LoadSuccess -> {
                val image = loaded.image
                val width = image.width
                val height = image.height
                val jpeg = ByteArrayOutputStream()
                // The first JPEG writer ImageIO offers is used. If none is registered the solve
                // fails with ENCODING_FAILED.
                val writer = ImageIO.getImageWritersByFormatName("jpeg").asSequence().firstOrNull()
                    ?: fail(SolveErrorKind.ENCODING_FAILED, "no JPEG writer")
                try {
                    ImageIO.createImageOutputStream(jpeg).use { stream ->
                        writer.output = stream
                        // ImageIO only accepts compressionQuality once the mode is MODE_EXPLICIT,
                        // so the mode must be set first.
                        val parameters = writer.defaultWriteParam.apply {
                            compressionMode = ImageWriteParam.MODE_EXPLICIT
                            compressionQuality = 0.9f
                        }
                        writer.write(null, IIOImage(image, null, null), parameters)
                    }
                } finally {
                    // The writer is disposed even when writing throws. By this point use has
                    // already closed the stream, so jpeg holds the complete encoding when
                    // toByteArray runs below.
                    writer.dispose()
                }
                PreparedImage(
                    jpeg = jpeg.toByteArray(), widthPx = width, heightPx = height,
                    sourceWidthPx = loaded.sourceWidthPx, sourceHeightPx = loaded.sourceHeightPx,
                )
            }
            is LoadFailure -> fail(SolveErrorKind.BAD_INPUT, loaded.message)
        }
    }

    // --- The protocol.

    private fun login(apiKey: String, decorator: MessageDecorator, cancel: CancelToken, deadline: Long): String {
        // The API takes JSON inside a form field named request-json, so the whole JSON text is
        // URL-encoded and posted as an ordinary form body.
        val body = buildJsonObject { put("apikey", apiKey) }
        val encoded = "request-json=" + URLEncoder.encode(body.toString(), Charsets.UTF_8)
        val reply = request(
            "POST", "/api/login", encoded.toByteArray(Charsets.UTF_8),
            "application/x-www-form-urlencoded", decorator, SolveErrorKind.LOGIN_FAILED,
        )
        val json = parseReply(reply, decorator, SolveErrorKind.LOGIN_FAILED)
        // Any status other than success, including a missing one, counts as a refusal. The
        // server's message is preferred, with the raw body as fallback, and either is redacted and
        // reduced to one line by sanitize.
        if (getString(json, "status") != "success") {
            val message = getString(json, "message") ?: reply.bodyText()
            fail(SolveErrorKind.LOGIN_FAILED, decorator.redact("the server refused the login: ${sanitize(message, decorator)}"))
        }
        // A blank session is treated like a missing one, because every later request depends on
        // it.
        return getString(json, "session")
            ?.takeIf { it.isNotBlank() }
            ?: fail(SolveErrorKind.LOGIN_FAILED, "the login reply carried no session")
    }

    private fun upload(
        request: AstrometryNetRequest, image: PreparedImage, session: String,
        decorator: MessageDecorator, cancel: CancelToken, deadline: Long,
    ): Long {
        // The session id travels inside the request-json part of the multipart body.
        val requestJson = buildJsonObject {
            put("session", session)
            // Keep the upload private: no commercial use, no modifications, not publicly visible.
            put("allow_commercial_use", "n")
            put("allow_modifications", "n")
            put("publicly_visible", "n")
            put("tweak_order", 0)
            put("crpix_center", true)

            // Scale hint, rescaled for the JPEG we send: the API's scale hints are per
            // PIXEL OF THE POSTED IMAGE, not per source pixel.
            val scaleHint = request.scaleArcsecPerPx?.let { it * image.sourceHeightPx / image.heightPx }
            // For example, a 1.2″/px source 6000 px tall, posted as a 3000 px JPEG, gives 1.2 ×
            // 6000 / 3000 = 2.4″/px, and a scaleTolerance of 0.1 sets the bounds to 2.16 and 2.64.
            // The factor is taken from the heights only.
            if (scaleHint != null) {
                put("scale_units", "arcsecperpix")
                put("scale_type", "ul")
                put("scale_lower", scaleHint * (1.0 - request.scaleTolerance))
                put("scale_upper", scaleHint * (1.0 + request.scaleTolerance))
            }
            val ra = request.raDeg; val dec = request.decDeg
            // describeHintError has already rejected a hint with only one coordinate, so either
            // both values are sent here or neither is, and the radius goes along only in the first
            // case.
            if (ra != null && dec != null) {
                put("center_ra", ra)
                put("center_dec", dec)
                put("radius", request.radiusDeg)
            }
        }.toString()

        // A random boundary makes it very unlikely that the delimiter appears by chance inside the
        // JPEG bytes or the JSON.
        val boundary = "----NightFront" + UUID.randomUUID().toString().replace("-", "")
        // The body is built by hand in two parts: the JSON as text, then the JPEG as a file named
        // image.jpg. Each part opens with --boundary, and the closing delimiter adds a trailing
        // --, as multipart/form-data requires.
        val post = ByteArrayOutputStream().apply {
            writeUtf8(this, "--$boundary\r\n" +
                "Content-Disposition: form-data; name=\"request-json\"\r\n" +
                "Content-Type: text/plain\r\n\r\n" + requestJson + "\r\n")
            writeUtf8(this, "--$boundary\r\n" +
                "Content-Disposition: form-data; name=\"file\"; filename=\"image.jpg\"\r\n" +
                "Content-Type: image/jpeg\r\n\r\n")
            write(image.jpeg)
            writeUtf8(this, "\r\n--$boundary--\r\n")
        }.toByteArray()

        val reply = request(
            "POST", "/api/upload", post,
            "multipart/form-data; boundary=$boundary", decorator, SolveErrorKind.UPLOAD_FAILED,
        )
        val json = parseReply(reply, decorator, SolveErrorKind.UPLOAD_FAILED)
        // A refusal may carry its reason under message or errormessage. Both are tried before
        // falling back to the whole reply body.
        if (getString(json, "status") != "success") {
            val message = getString(json, "message")
                ?: getString(json, "errormessage") ?: reply.bodyText()
            fail(SolveErrorKind.UPLOAD_FAILED, decorator.redact("the upload was refused: ${sanitize(message, decorator)}"))
        }
        // Without a submission id there is nothing to poll, so the upload counts as failed.
        // getLong accepts the id as a long or an int primitive.
        return getLong(json, "subid")
            ?: fail(SolveErrorKind.UPLOAD_FAILED, "the upload reply carried no submission id")
    }

    /** Polls the submission until `jobs` carries a job id. */
    private fun awaitJobId(submissionId: Long, decorator: MessageDecorator, cancel: CancelToken, deadline: Long): Long {
        // The loop ends only by returning a job id or through fail: a server error_message,
        // cancellation, the deadline, or an HTTP or JSON failure raised inside request or
        // parseReply.
        while (true) {
            checkDeadline(cancel, deadline)
            val reply = request(
                "GET", "/api/submissions/$submissionId", null, null,
                decorator, SolveErrorKind.NETWORK,
            )
            val json = parseReply(reply, decorator, SolveErrorKind.NETWORK)
            getString(json, "error_message")?.takeIf { it.isNotBlank() }?.let { error ->
                fail(SolveErrorKind.SUBMISSION_FAILED,
                    decorator.redact("nova.astrometry.net could not process submission $submissionId: ${sanitize(error, decorator)}"))
            }
            ((json["jobs"] as? JsonArray)
                ?.firstNotNullOfOrNull { element ->
                    (element as? JsonPrimitive)?.takeIf { it !is JsonNull }?.longOrNull
                })?.let { return it }
            // The poll interval is waited out before asking again, with cancel and the deadline
            // still checked during the wait.
            sleepPoll(cancel, deadline)
        }
    }

    private fun awaitJobSuccess(jobId: Long, decorator: MessageDecorator, cancel: CancelToken, deadline: Long) {
        while (true) {
            checkDeadline(cancel, deadline)
            val reply = request(
                "GET", "/api/jobs/$jobId", null, null,
                decorator, SolveErrorKind.NETWORK,
            )
            // Only success and failure end the loop. Any other status, or none at all, means the
            // job is still running, so it is polled again after the interval.
            when (getString(parseReply(reply, decorator, SolveErrorKind.NETWORK), "status")) {
                "success" -> return
                // Not an API error — the service ran and could not match the field.
                "failure" -> fail(SolveErrorKind.SOLVE_FAILED,
                    "nova.astrometry.net could not match this field (job $jobId failed)")
            }
            sleepPoll(cancel, deadline)
        }
    }

    /**
     * The WCS arrives as a FITS header. We parse it with our own reader. The header
     * describes the POSTED JPEG's pixel grid, not the source's — so when the posted
     * image differs in size from the source, the WCS is rescaled to the source size.
     */
    private fun fetchWcs(
        jobId: Long, image: PreparedImage, request: AstrometryNetRequest,
        decorator: MessageDecorator, cancel: CancelToken, deadline: Long,
    ): Pair<TanWcs, Boolean> {
        checkDeadline(cancel, deadline)
        val reply = request("GET", "/wcs_file/$jobId", null, null, decorator, SolveErrorKind.NETWORK)
        val header = String(reply.body, Charsets.ISO_8859_1) // FITS cards are ASCII
        // The header is parsed against the posted JPEG's width and height with top-down row order,
        // since those are the pixels the service solved.
        return when (val read = FrameFormats.parseFitsString(
            header, ScanDirection.TOP_DOWN, image.widthPx, image.heightPx,
        )) {
            is ReadSuccess -> {
                var wcs = read.wcs
                // For example, a 6000×4000 source posted as 3000×2000 yields a WCS for the smaller
                // grid, and rescaled maps it to 6000×4000. When the sizes match, the WCS is used
                // as returned.
                if (image.widthPx != image.sourceWidthPx || image.heightPx != image.sourceHeightPx) {
                    wcs = wcs.rescaled(image.sourceWidthPx, image.sourceHeightPx)
                }
                wcs to read.sipPresent
            }
            is ReadFailure ->
                fail(SolveErrorKind.NO_WCS, decorator.redact("the returned WCS is unusable: ${read.detail}"))
        }
    }

    // --- Plumbing.

    /** A response, whatever it was: status + bytes. Transport failures are exceptions. */
    private class HttpReply(val code: Int, val body: ByteArray) {
        /**
         * request turns every code outside 200–299 into a failure.
         */
        val isSuccess: Boolean get() = code in 200..299
        fun bodyText(): String = String(body, Charsets.UTF_8)
    }

    private fun request(
        method: String, path: String, body: ByteArray?, contentType: String?,
        decorator: MessageDecorator, failureKind: SolveErrorKind,
    ): HttpReply {
        val reply = try {
            // Trailing slashes on the base URL are dropped, so joining it with a path that starts
            // with / gives a single slash.
            val url = URI.create(baseUrl.trimEnd('/') + path).toURL()
            val connection = url.openConnection() as HttpURLConnection
            try {
                connection.apply {
                    requestMethod = method
                    connectTimeout = connectTimeoutMs
                    readTimeout = readTimeoutMs
                    setRequestProperty("User-Agent", "NightFront (sky map; +astrometry.net client)")
                    setRequestProperty("Referer", baseUrl.trimEnd('/') + "/")
                    setRequestProperty("Accept", "*/*")
                    if (body != null) {
                        doOutput = true
                        setRequestProperty("Content-Type", contentType ?: "application/octet-stream")
                        // Fixed-length streaming sends the known size as Content-Length, so
                        // HttpURLConnection does not buffer the whole body a second time.
                        setFixedLengthStreamingMode(body.size)
                    }
                }
                if (body != null) {
                    connection.outputStream.use { it.write(body) }
                }
                // Reading responseCode sends the request. Error replies are read from errorStream,
                // which can be null, and a null stream yields an empty body.
                val code = connection.responseCode
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                HttpReply(code, stream?.use { readBody(it) } ?: ByteArray(0))
            } finally {
                // Each request opens its own connection and disconnects it when done, whether it
                // succeeded or failed.
                connection.disconnect()
            }
        } catch (e: IOException) {
            // readBody signals an oversized reply with an IOException, so that case also ends up
            // here as a NETWORK failure.
            return fail(SolveErrorKind.NETWORK, ErrorDescriber.describe(e, decorator))
        }
        // A non-2xx reply fails with the caller's error kind, so a refused login reads as
        // LOGIN_FAILED and a failed poll as NETWORK. The quoted body is redacted and shortened.
        if (!reply.isSuccess) {
            fail(if (failureKind == SolveErrorKind.NETWORK) SolveErrorKind.NETWORK else failureKind,
                decorator.redact("HTTP ${reply.code} from $path: " +
                    sanitize(reply.bodyText(), decorator)))
        }
        return reply
    }

    /**
     * Bounded body read: a reply over [MAX_REPLY_BYTES] fails with an [IOException].
     */
    private fun readBody(stream: InputStream): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val n = stream.read(buffer)
            if (n < 0) break
            out.write(buffer, 0, n)
            // The size is checked after each chunk is appended, so the total can pass the 4 MiB
            // limit by up to one 8192-byte buffer before the IOException is thrown.
            if (out.size() > MAX_REPLY_BYTES) {
                throw IOException("reply larger than $MAX_REPLY_BYTES bytes")
            }
        }
        return out.toByteArray()
    }

    /**
     * Malformed JSON and valid JSON that is not an object both become null here, which then turns
     * into a failure of the given kind that quotes the shortened body.
     */
    private fun parseReply(reply: HttpReply, decorator: MessageDecorator, kind: SolveErrorKind): JsonObject =
        (try {
            Json.parseToJsonElement(reply.bodyText()) as? JsonObject
        } catch (e: Exception) {
            null
        })
            ?: fail(kind, decorator.redact("the server's reply was not JSON: " +
                sanitize(reply.bodyText(), decorator)))

    /**
     * Returns the primitive's content whether the server sent a string or a number. A missing key,
     * a JSON null, an object or an array all give null.
     */
    private fun getString(json: JsonObject, key: String): String? =
        (json[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull

    /**
     * longOrNull is tried first, with intOrNull as the fallback. Missing, null or non-primitive
     * values give null.
     */
    private fun getLong(json: JsonObject, key: String): Long? =
        (json[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.let { p ->
            p.longOrNull ?: p.intOrNull?.toLong()
        }

    /** Server text, passed through the decorator, collapsed to one line and cut to 160 characters. */
    private fun sanitize(raw: String, decorator: MessageDecorator): String {
        // For example, "Bad\n  request\t " becomes "Bad request". Text longer than 160 characters
        // is then cut by ErrorDescriber.truncate.
        val oneLine = decorator.redact(raw).replace(Regex("\\s+"), " ").trim()
        return ErrorDescriber.truncate(oneLine, 160)
    }

    /** Throws a [SolveException] carrying the failure, so it cannot return. */
    private fun fail(kind: SolveErrorKind, detail: String): Nothing {
        // Callers let this exception propagate up to the catch in prepare or solvePrepared, which
        // returns the failure it carries.
        throw SolveException(AstrometryNetResult.AstrometryFailed(kind, detail))
    }

    private fun checkDeadline(cancel: CancelToken, deadline: Long) {
        // Cancellation is checked first, so a solve that is both cancelled and past its deadline
        // reports CANCELLED. With the default budget the timeout message reads "no answer within
        // 900 s".
        if (cancel.isCancelled) fail(SolveErrorKind.CANCELLED, "cancelled")
        if (System.nanoTime() >= deadline) {
            fail(SolveErrorKind.TIMED_OUT, "no answer within ${overallTimeoutMs / 1000} s")
        }
    }

    /** Responsive poll wait — sleeps in short slices so cancellation lands promptly. */
    private fun sleepPoll(cancel: CancelToken, deadline: Long) {
        // With the default 5,000 ms interval this loop runs about 100 slices of 50 ms, checking
        // cancel and the deadline before each slice.
        val wakeAt = System.nanoTime() + pollIntervalMs * 1_000_000
        while (System.nanoTime() < wakeAt) {
            checkDeadline(cancel, deadline)
            try {
                Thread.sleep(50)
            } catch (e: InterruptedException) {
                // The interrupt flag is restored before failing, so code further up the thread can
                // still see that it was interrupted.
                Thread.currentThread().interrupt()
                fail(SolveErrorKind.CANCELLED, "cancelled")
            }
        }
    }

    private fun writeUtf8(stream: ByteArrayOutputStream, text: String) {
        stream.write(text.toByteArray(Charsets.UTF_8))
    }

    /**
     * The reply bound and the hint validation depend on no client settings, so they live here
     * rather than on each instance.
     */
    companion object {
        /** Bound on any single reply. */
        private const val MAX_REPLY_BYTES = 4 * 1024 * 1024

        /**
         * Returns why the hints are unusable, or null when they are fine. Numbers that are
         * not finite are rejected along with out-of-range values.
         */
        private fun describeHintError(request: AstrometryNetRequest): String? {
            val scale = request.scaleArcsecPerPx
            val ra = request.raDeg
            val dec = request.decDeg
            // The checks run in order and the first match is returned. For example, scale 0.0 is
            // reported even if Dec is also out of range. RA is only tested for being finite, with
            // no range check.
            return when {
                scale != null && (!scale.isFinite() || scale <= 0.0) ->
                    "the image scale hint (${scale}″/px) is not a positive number"
                (ra == null) != (dec == null) ->
                    "the position hint has only one of RA and Dec"
                ra != null && !ra.isFinite() -> "the RA hint is not a number"
                dec != null && (!dec.isFinite() || dec !in -90.0..90.0) ->
                    "the Dec hint (${dec}°) is off the sphere"
                // The radius and the tolerance are checked even when no position or scale hint is
                // given, although upload only sends them together with those hints.
                !request.radiusDeg.isFinite() || request.radiusDeg <= 0.0 || request.radiusDeg > 180.0 ->
                    "the search radius (${request.radiusDeg}°) is not in (0, 180]"
                // Keeping the tolerance below 1 keeps the lower bound, scale × (1 − tolerance),
                // positive. For example, 0.25 on 2.0″/px gives bounds of 1.5 and 2.5.
                !request.scaleTolerance.isFinite() || request.scaleTolerance < 0.0 || request.scaleTolerance >= 1.0 ->
                    "the scale tolerance (${request.scaleTolerance}) is not in [0, 1)"
                else -> null
            }
        }
    }
}
