package com.taldarix.nightfront.skymap

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * Turns a HiPS survey, named by MocServer ID, by URL or by local folder,
 * into its parsed properties and a ready-to-add [AddedSkySurvey].
 *
 * A survey can only be rendered here when its tiles are images
 * ([HipsSurvey.isValid]); any other is refused with plain words.
 */
class SurveyLoader(
    private val downloader: TileFetcher = TileFetcher(),
    private val cache: NetworkGate = NetworkGate(),
    private val repository: MocQueryClient = MocQueryClient(downloader, cache),
) {
    /**
     * Looks up [id] in MocServer and returns the live entry ready to add and
     * render.
     *
     * @return [LookupOutcome.NotASurvey] when MocServer has no such survey
     *   or it cannot be rendered here; [LookupOutcome.Unavailable] when the
     *   lookup fails; otherwise the found survey with its live entry.
     */
    fun resolveById(id: String): LookupOutcome {
        // The trimmed ID is both looked up and quoted in messages and in the added entry.
        val trimmed = id.trim()
        return when (val record = repository.findRecord(trimmed)) {
            is ValueLookup.Found<HipsProperties> ->
                surveyFromEntry(record.value, "id", trimmed)
            ValueLookup.NotFound ->
                LookupOutcome.NotASurvey("MocServer has no survey with the ID $trimmed")
            is ValueLookup.Unavailable -> LookupOutcome.Unavailable(record.detail)
        }
    }

    /**
     * Fetches the survey served at [url]'s "properties" file and returns the
     * live entry ready to add and render.
     *
     * @return [LookupOutcome.NotASurvey] when the URL is not an HTTP(S)
     *   address, serves no properties file, or names a survey that cannot be
     *   rendered here; [LookupOutcome.Unavailable] when offline or the server
     *   does not answer; otherwise the found survey with its live entry.
     */
    fun resolveByUrl(url: String): LookupOutcome {
        // A URL given with a trailing slash or ending in /properties reduces to the same survey
        // base, which is also what gets stored.
        val base = url.trim().trimEnd('/').removeSuffix("/properties")
        if (!base.startsWith("https://", ignoreCase = true) &&
            !base.startsWith("http://", ignoreCase = true)
        ) {
            return LookupOutcome.NotASurvey("not an http(s) URL")
        }
        // With no permit there is no fetch at all; the lookup reports offline.
        val permit = cache.acquire() ?: return LookupOutcome.Unavailable("offline")
        val fetched = downloader.fetch("$base/properties")
        // The permit is released before the result is examined. Any answer, even NotFound or an
        // HTTP error status, reports the server as reached; only Unreachable does not.
        cache.release(permit, fetched !is FetchResult.Unreachable)
        val entry = when (fetched) {
            is FetchResult.Found ->
                HipsSourceParser.parseMerged(String(fetched.bytes, Charsets.UTF_8))
            FetchResult.NotFound ->
                return LookupOutcome.NotASurvey("no HiPS properties file at $base")
            is FetchResult.Status -> return LookupOutcome.Unavailable("HTTP ${fetched.code}")
            is FetchResult.Unreachable -> return LookupOutcome.Unavailable(fetched.detail)
        }
        return surveyFromEntry(entry, "url", base)
    }

    /**
     * Reads the survey installed in the local HiPS folder at [path] — the
     * folder containing its `properties` — and returns the live entry ready
     * to add and render.
     *
     * @return [LookupOutcome.NotASurvey] when there is no properties file, it
     *   names no HiPS order, or the survey cannot be rendered here;
     *   [LookupOutcome.Unavailable] when the file cannot be read.
     */
    fun resolveByFolder(path: Path): LookupOutcome {
        val propertiesFile = path.resolve("properties")
        // False both when the file is missing and when "properties" is a directory.
        if (!Files.isRegularFile(propertiesFile)) {
            return LookupOutcome.NotASurvey("no HiPS properties file in $path")
        }
        val text = try {
            Files.readString(propertiesFile)
        } catch (e: IOException) {
            // An IOException may carry no message.
            return LookupOutcome.Unavailable(e.message ?: "unreadable")
        }
        // Stored as an absolute, normalized path, so one folder given two ways yields the same
        // value.
        return surveyFromEntry(
            HipsSourceParser.parseMerged(text),
            "folder",
            path.toAbsolutePath().normalize().toString(),
        )
    }

    /** Parses [entry] and, when the survey is renderable, wraps it into a
     *  live [AddedSkySurvey]; else the plain-words reason it cannot render. */
    private fun surveyFromEntry(
        entry: HipsProperties,
        kind: String,
        value: String,
    ): LookupOutcome {
        val survey = HipsSourceParser.buildSource(entry, kind, value)
            ?: return LookupOutcome.NotASurvey("its properties name no hips_order")
        if (!survey.isValid) {
            return LookupOutcome.NotASurvey(
                when {
                    survey.format == null ->
                        "its tiles are not JPEG or PNG (a FITS-only survey is not for display)"
                    survey.frame != "equatorial" && survey.frame != "galactic" ->
                        "its frame '${survey.frame}' is not a sky frame"
                    else ->
                        "it names nowhere to read tiles from"
                },
            )
        }
        // The raw property fields travel with the added survey, not only the parsed SkySurvey.
        return LookupOutcome.Found(survey, AddedSkySurvey(survey.id, kind, value, entry.asSingleValueMap()))
    }

    /** What a HiPS lookup turned up. */
    sealed interface LookupOutcome {
        /** Found and renderable: [properties] is the parse, [survey] its
         *  live entry. */
        class Found(val properties: HipsSurvey, val survey: AddedSkySurvey) : LookupOutcome

        /** Not a survey this viewer can show, with a plain-words [reason]. */
        data class NotASurvey(val reason: String) : LookupOutcome

        /** The survey could not be reached or read, with [detail]. */
        data class Unavailable(val detail: String) : LookupOutcome
    }
}
