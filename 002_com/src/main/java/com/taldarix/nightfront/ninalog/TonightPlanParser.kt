/*
 * Turns an exported or plugin plan's JSON into a NightPlan. The night comes from a date in the
 * file name, or from the modified time when the name has none. Reading the containers starts by
 * indexing every "$id" object. It then walks the tree recursively, resolving "$ref" and "$values",
 * and carries the active filter and current ExposureGroup in shared Ref holders. Loop iterations
 * scale the light-frame counts. mergeExposureCounts then sums the counts of all groups, and the
 * site coordinates come from top-level fields.
 */
package com.taldarix.nightfront.ninalog

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Parser for "TargetsForTonight" exported plans and plugin plans.
 */
object TonightPlanParser
{
	// A name counts as exported only when "TargetsForTonight_" is followed by a yyyy-MM-dd shaped
	// date; any other name is a plugin plan.
	fun detectPlanType(fileName: String): PlanSource =
		if (targetsFileNamePattern.containsMatchIn(fileName))
			PlanSource.EXPORTED_PLAN
		else
			PlanSource.PLUGIN_PLAN

	// Returns null only when neither the file name nor modifiedAt gives a night.
	fun parseTonightPlan(fileName: String, json: String, modifiedAt: LocalDateTime?): NightPlan? =
		parseTargetDate(fileName, modifiedAt)?.let { targetDate ->
			createPlan(
				targetDate = targetDate,
				sourceFileName = fileName,
				sourceType = detectPlanType(fileName),
				modifiedAt = modifiedAt,
				json = json
			)
		}

	// The first match's date group wins; a shaped but impossible date makes LocalDate.parse throw
	// rather than fall back to modifiedAt.
	fun parseTargetDate(fileName: String, modifiedAt: LocalDateTime?): LocalDate? =
		targetsFileNamePattern.find(fileName)
			?.groupValues
			?.get(1)
			?.let(LocalDate::parse)
			?: modifiedAt
				?.let(NightDate::observingNight)

	fun parseExposureCounts(json: String): List<PlannedFrames> =
		mergeExposureCounts(parseExposureGroups(json))

	fun createPlan(
		targetDate: LocalDate,
		sourceFileName: String,
		sourceType: PlanSource,
		modifiedAt: LocalDateTime?,
		json: String
	): NightPlan
	{
		// The root is parsed once, and both the container walk and the site read use it.
		val root = parseJson(json)
		val containers = readExposureGroups(root)
		return NightPlan(
			night = targetDate,
			source = sourceFileName,
			kind = sourceType,
			writtenAt = modifiedAt,
			frames = mergeExposureCounts(containers),
			containers = containers,
			site = readSiteInfo(root)
		)
	}

	fun parseSiteInfo(json: String): PlanSiteStamp? = readSiteInfo(parseJson(json))

	fun parseExposureGroups(json: String): List<PlannedContainer> = readExposureGroups(parseJson(json))

	// A leading byte order mark is dropped so the text starts at the JSON value.
	private fun parseJson(json: String): JsonElement = jsonCodec.parseToJsonElement(json.removePrefix(bom))

	private val targetsFileNamePattern = Regex("""TargetsForTonight_(\d{4}-\d{2}-\d{2})""")

	private val jsonCodec = Json { configureJson(this) }

	private const val bom = "\uFEFF"

	private fun configureJson(json: JsonBuilder)
		{
			json.ignoreUnknownKeys = true
			json.isLenient = true
		}

	private fun readSiteInfo(root: JsonElement?): PlanSiteStamp?
	{
		// A non-object root gives no site. Both coordinates must be numeric and in range, or the
		// whole stamp is null; the id and source stay optional.
		val m = root as? JsonObject ?: return null
		val latitude = readDoubleField(m, "NightFrontSiteLatitude")
			?.takeIf { it in -90.0..90.0 }
			?: return null
		val longitude = readDoubleField(m, "NightFrontSiteLongitude")
			?.takeIf { it in -180.0..180.0 }
			?: return null
		return PlanSiteStamp(
			latitude = latitude,
			longitude = longitude,
			siteId = readStringField(m, "NightFrontSiteId"),
			source = readStringField(m, "NightFrontSiteSource")
		)
	}

	// Equal keys from different containers add up: (M31, L, 300.0)→4 plus (M31, L, 300.0)→2 gives
	// one entry of 6. Totals of 0 are dropped, and keys keep their first-seen order.
	fun mergeExposureCounts(containers: List<PlannedContainer>): List<PlannedFrames> =
		containers
			.flatMap(PlannedContainer::frames)
			.groupingBy { frame -> Triple(frame.target, frame.filter, frame.exposureSec) }
			.fold(0) { sum, frame -> sum + frame.count }
			.filterValues { it > 0 }
			.map { (key, count) -> PlannedFrames(key.first, key.second, key.third, count) }

	private fun readExposureGroups(root: JsonElement): List<PlannedContainer>
	{
		// The index is filled before the walk, so a "$ref" may point to an object that appears
		// later in the document.
		val refs = HashMap<String, JsonObject>()
		indexById(refs, root)
		val groups = ArrayList<ExposureGroup>()
		// The filter holder is shared by the whole walk, so a SwitchFilter stays in force for
		// later siblings and after its container ends.
		val current = Ref.ObjectRef<ExposureGroup?>()
		collectExposures(
			filter = Ref.ObjectRef<String?>(),
			current = current,
			refs = refs,
			groups = groups,
			element = root,
			target = null as String?,
			multiplier = 1
		)
		// Containers from DeepSkyObjectContainer are kept even when empty. Implicit or
		// continuation groups that never got a light frame are dropped.
		return groups
			.filter { group -> group.primary || group.exposureCounts.isNotEmpty() }
			.map { group ->
				PlannedContainer(
					target = group.name,
					end = group.time,
					frames = group.exposureCounts.map { (key, count) ->
						PlannedFrames(key.first, key.second, key.third, count)
					}
				)
			}
	}

	// Collects every object carrying a "$id" so "$ref" entries can be resolved later.
	private fun indexById(refs: HashMap<String, JsonObject>, element: JsonElement?)
		{
			when (element)
			{
				is JsonObject ->
				{
					((element["\$id"] as? JsonPrimitive)?.content)?.let {
						refs[it] = element
					}
					element.values.forEach { indexById(refs, it) }
				}

				is JsonArray -> element.forEach { indexById(refs, it) }
				else ->
				{
				}
			}
		}

	private fun resolveReference(refs: HashMap<String, JsonObject>, element: JsonElement?): JsonObject?
	{
		val object_ = element as? JsonObject ?: return null
		// An object without "$ref" is returned as it is; an unknown reference yields null, and
		// callers then skip the element.
		val reference = (object_["\$ref"] as? JsonPrimitive)?.content ?: return object_
		return refs[reference]
	}

	private fun resolveValues(refs: HashMap<String, JsonObject>, element: JsonElement?): List<JsonElement>
	{
		// Accepts both the wrapped {"$values": [...]} form and a bare array; anything else gives
		// an empty list.
		val container = resolveReference(refs, element)
		return if (container != null)
			(container["\$values"] as? JsonArray)?.toList().orEmpty()
		else
			(element as? JsonArray)?.toList().orEmpty()
	}

	// For example "A.B.TakeExposure, Lib" becomes "TakeExposure"; a missing "$type" gives an empty
	// name that matches no branch.
	private fun readItemType(item: JsonObject): String =
		(item["\$type"] as? JsonPrimitive)?.content
			?.substringBefore(',')
			?.substringAfterLast('.')
			?: ""

	// String values are rejected even when numeric, and the abs check rejects NaN and infinities.
	private fun readDoubleField(item: JsonObject, name: String): Double? =
		(item[name] as? JsonPrimitive)
			?.takeIf { !it.isString }
			?.doubleOrNull
			?.takeIf { abs(it) <= Double.MAX_VALUE }

	private fun readStringField(item: JsonObject, name: String): String? =
		(item[name] as? JsonPrimitive)
			?.takeIf(JsonPrimitive::isString)
			?.content

	private fun readStringValue(item: JsonObject?, name: String): String? =
		(item?.get(name) as? JsonPrimitive)
			?.takeIf(JsonPrimitive::isString)
			?.content

	// A non-integer or string-typed value yields null.
	private fun readIntField(item: JsonObject, name: String): Int? =
		(item[name] as? JsonPrimitive)
			?.intOrNull

	// Walks the sequence tree, counting light frames per target, filter and exposure time.
	// Loop conditions multiply the counts of everything nested below them.
	private fun collectExposures(
		filter: Ref.ObjectRef<String?>,
		current: Ref.ObjectRef<ExposureGroup?>,
		refs: HashMap<String, JsonObject>,
		groups: ArrayList<ExposureGroup>,
		element: JsonElement,
		target: String?,
		multiplier: Int
	)
	{
		val item = resolveReference(refs, element) ?: return
		val type = readItemType(item)

		when (type)
		{
			"SwitchFilter" ->
				filter.element = readStringValue(resolveReference(refs, item["Filter"]), "_name")

			"TakeExposure", "SmartExposure" ->
			{
				val imageType = readStringValue(item, "ImageType")
				// Unlike readDoubleField, this also accepts a numeric string such as "300".
				val exposureSec = (item["ExposureTime"] as? JsonPrimitive)?.doubleOrNull
				if (exposureSec != null && imageType.equals("LIGHT", ignoreCase = true))
				{
					// A light frame outside any container opens an implicit, non-primary group
					// with the inherited target and no time, and that group becomes current.
					val group = current.element
						?: ExposureGroup(target, null, primary = false)
						.also {
							groups += it
							current.element = it
						}
					// Each exposure adds the multiplier; an exposure nested in loops of 3 and 2
					// adds 6.
					group.exposureCounts.merge(
						Triple(target, filter.element, exposureSec),
						multiplier,
						Int::plus
					)
				}
			}
		}

		val items = item["Items"] ?: return
		val activeTarget: String?
		val conditions = resolveValues(refs, item["Conditions"])
			.mapNotNull { resolveReference(refs, it) }
		// Only the smallest LoopCondition iteration count applies, and negatives become 0, which
		// zeroes every nested count. Without a loop the inherited multiplier is kept.
		val conditionMultiplier = multiplier *
			(conditions
				.filter { readItemType(it) == "LoopCondition" }
				.mapNotNull { readIntField(it, "Iterations") }
				.minOrNull()
				?.coerceAtLeast(0)
				?: 1)
		var restoredGroup: ExposureGroup? = null

		if (type == "DeepSkyObjectContainer")
		{
			activeTarget = readStringValue(resolveReference(refs, item["Target"]), "TargetName") ?: target
			// Only the first TimeCondition is read, and seconds default to 0. Out-of-range hours
			// or minutes make LocalTime.of throw, which is caught as null.
			val startTime = conditions
				.firstOrNull { readItemType(it) == "TimeCondition" }
				?.let { condition ->
					val hours = readIntField(condition, "Hours")
					val minutes = readIntField(condition, "Minutes")
					val seconds = readIntField(condition, "Seconds") ?: 0
					if (hours != null && minutes != null)
						runCatching { LocalTime.of(hours, minutes, seconds) }.getOrNull()
					else
						null
				}
			// The enclosing group is remembered so that, once the children are done, a
			// continuation of it can be made.
			restoredGroup = current.element
			val group = ExposureGroup(activeTarget, startTime, primary = true)
			groups += group
			current.element = group
		}
		else
			activeTarget = target

		resolveValues(refs, items).forEach {
			collectExposures(filter, current, refs, groups, it, activeTarget, conditionMultiplier)
		}

		if (type == "DeepSkyObjectContainer")
			// A new non-primary copy of the enclosing group becomes current, so lights in later
			// siblings stay out of the nested container. With no enclosing group, current becomes
			// null and the next light opens an implicit group.
			current.element = restoredGroup?.let { previous ->
				ExposureGroup(previous.name, previous.time, primary = false)
					.also(groups::add)
			}
	}
}
