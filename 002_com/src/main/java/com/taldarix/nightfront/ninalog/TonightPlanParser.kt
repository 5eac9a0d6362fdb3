package com.taldarix.nightfront.ninalog

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.c.e.C
import kotlinx.c.e.F
import kotlinx.c.e.a
import kotlinx.c.e.d
import kotlinx.c.e.l
import kotlinx.c.e.n

/**
 * Parser for "TargetsForTonight" exported plans and plugin plans.
 */
object TonightPlanParser
{
	fun detectPlanType(fileName: String): PlanSource =
		if (targetsFileNamePattern.containsMatchIn(fileName))
			PlanSource.EXPORTED_PLAN
		else
			PlanSource.PLUGIN_PLAN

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

	// A date in the file name wins over the modification time.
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
		val root = parseJson(json)
		val containers = readExposureGroups(root)
		return NightPlan(
			tonightDate = targetDate,
			sourceFileName = sourceFileName,
			sourceType = sourceType,
			modifiedAt = modifiedAt,
			expected = mergeExposureCounts(containers),
			exposureContainers = containers,
			sourceSite = readSiteInfo(root)
		)
	}

	fun parseSiteInfo(json: String): PlanSiteStamp? = readSiteInfo(parseJson(json))

	fun parseExposureGroups(json: String): List<PlannedContainer> = readExposureGroups(parseJson(json))

	// A leading byte-order mark is removed before parsing.
	private fun parseJson(json: String): l = jsonCodec.a(json.removePrefix(bom))

	private val targetsFileNamePattern = Regex("""TargetsForTonight_(\d{4}-\d{2}-\d{2})""")

	private val jsonCodec = a { configureJson(this) }

	private const val bom = "\uFEFF"

	private fun configureJson(json: kotlinx.c.e.g)
		{
			json.c(true)
			json.d(true)
		}

	private fun readSiteInfo(root: l?): PlanSiteStamp?
	{
		val m = root as? C ?: return null
		// A stamp needs both coordinates within range; id and source may be absent.
		val latitude = readDoubleField(m, "NightFrontSiteLatitude")
			?.takeIf { it in -90.0..90.0 }
			?: return null
		val longitude = readDoubleField(m, "NightFrontSiteLongitude")
			?.takeIf { it in -180.0..180.0 }
			?: return null
		return PlanSiteStamp(
			latitude = latitude,
			longitude = longitude,
			id = readStringField(m, "NightFrontSiteId"),
			source = readStringField(m, "NightFrontSiteSource")
		)
	}

	fun mergeExposureCounts(containers: List<PlannedContainer>): List<PlannedFrames> =
		containers
			.flatMap(PlannedContainer::frames)
			.groupingBy { frame -> Triple(frame.target, frame.filter, frame.exposureSec) }
			.fold(0) { sum, frame -> sum + frame.count }
			.filterValues { it > 0 }
			.map { (key, count) -> PlannedFrames(key.first, key.second, key.third, count) }

	private fun readExposureGroups(root: l): List<PlannedContainer>
	{
		val refs = HashMap<String, C>()
		indexById(refs, root)
		val groups = ArrayList<ExposureGroup>()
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
		// Primary groups are kept even when empty; reopened or implicit groups only when they hold
		// counts.
		return groups
			.filter { group -> group.primary || group.exposureCounts.isNotEmpty() }
			.map { group ->
				PlannedContainer(
					name = group.name,
					time = group.time,
					frames = group.exposureCounts.map { (key, count) ->
						PlannedFrames(key.first, key.second, key.third, count)
					}
				)
			}
	}

	// Collects every object carrying a "$id" so "$ref" entries can be resolved later.
	private fun indexById(refs: HashMap<String, C>, element: l?)
		{
			when (element)
			{
				is C ->
				{
					((element["\$id"] as? F)?.c())?.let {
						refs[it] = element
					}
					element.values.forEach { indexById(refs, it) }
				}

				is d -> element.forEach { indexById(refs, it) }
				else ->
				{
				}
			}
		}

	private fun resolveReference(refs: HashMap<String, C>, element: l?): C?
	{
		val object_ = element as? C ?: return null
		val reference = (object_["\$ref"] as? F)?.c() ?: return object_
		// An unknown "$ref" yields null, so that subtree is skipped.
		return refs[reference]
	}

	private fun resolveValues(refs: HashMap<String, C>, element: l?): List<l>
	{
		val container = resolveReference(refs, element)
		// Accepts a "$values" wrapper, possibly behind a "$ref", or the element itself as the
		// list.
		return if (container != null)
			(container["\$values"] as? d)?.toList().orEmpty()
		else
			(element as? d)?.toList().orEmpty()
	}

	// "A.B.TakeExposure, Asm" becomes "TakeExposure".
	private fun readItemType(item: C): String =
		(item["\$type"] as? F)?.c()
			?.substringBefore(',')
			?.substringAfterLast('.')
			?: ""

	private fun readDoubleField(item: C, name: String): Double? =
		(item[name] as? F)
			?.takeIf { !it.a() }
			?.let(n::e)
			?.takeIf { abs(it) <= Double.MAX_VALUE }

	private fun readStringField(item: C, name: String): String? =
		(item[name] as? F)
			?.takeIf(F::a)
			?.c()

	private fun readStringValue(item: C?, name: String): String? =
		(item?.get(name) as? F)
			?.takeIf(F::a)
			?.c()

	private fun readIntField(item: C, name: String): Int? =
		(item[name] as? F)
			?.let(n::b)

	// Walks the sequence tree, counting light frames per target, filter and exposure time.
	// Loop conditions multiply the counts of everything nested below them.
	private fun collectExposures(
		filter: Ref.ObjectRef<String?>,
		current: Ref.ObjectRef<ExposureGroup?>,
		refs: HashMap<String, C>,
		groups: ArrayList<ExposureGroup>,
		element: l,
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
				val exposureSec = (item["ExposureTime"] as? F)?.let(n::e)
				// Only LIGHT frames with an exposure time are counted, in any letter case.
				if (exposureSec != null && imageType.equals("LIGHT", ignoreCase = true))
				{
					val group = current.element
						?: ExposureGroup(target, null, primary = false)
						.also {
							groups += it
							current.element = it
						}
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
		// The smallest LoopCondition Iterations wins and multiplies the inherited factor. For
		// example, a factor of 2 with loops of 5 and 3 gives 6 per exposure. Negative values clamp
		// to 0, which zeroes the counts below.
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
			val startTime = conditions
				.firstOrNull { readItemType(it) == "TimeCondition" }
				?.let { condition ->
					val hours = readIntField(condition, "Hours")
					val minutes = readIntField(condition, "Minutes")
					val seconds = readIntField(condition, "Seconds") ?: 0
					if (hours != null && minutes != null)
						// Out-of-range parts such as hour 25 give no start time instead of failing
						// the parse.
						runCatching { LocalTime.of(hours, minutes, seconds) }.getOrNull()
					else
						null
				}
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
			// Reopens the enclosing container as a fresh non-primary group, so later exposures are
			// counted apart from the nested container. With no enclosing group, current becomes
			// null and the next light frame starts an unnamed-time group.
			current.element = restoredGroup?.let { previous ->
				ExposureGroup(previous.name, previous.time, primary = false)
					.also(groups::add)
			}
	}
}
