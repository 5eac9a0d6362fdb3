/*
 * Builds a target's card charts: an ephemeris sparkline stacked over a tonight altitude chart,
 * both given the same coordinates, site, twilight type and horizon. rememberTonightInputs
 * assembles the night chart's DayRowData. A clock that ticks once a minute feeds a derived local
 * date. That date, unless an explicit night overrides it, selects the night span and its sampled
 * series, and each step is remembered so it recomputes only when its keys change.
 * rememberMaxNightHours caches the longest dark span per site, twilight type and date.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.astro.DaylightCalculator
import com.taldarix.nightfront.astro.NightWindowFinder
import com.taldarix.nightfront.astro.TwilightCalculator
import com.taldarix.nightfront.model.HorizonProfile
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.TwilightType
import kotlinx.coroutines.delay
import java.time.Instant
import java.time.LocalDate

// Space left between the sparkline and the tonight chart below it.
private val columnSpacing: Dp = 4.dp

/**
 * Only the default modifier applies this width, so a caller passing its own modifier must set the
 * width itself.
 */
private val defaultCardWidth: Dp = 168.dp
private val defaultSparklineHeight: Dp = 96.dp
private val defaultNightChartHeight: Dp = 76.dp

/**
 * Draws [MiniSparkline] above [NightAltitudeChart] in one column, both fed the
 * same target, location, twilight type and horizon. [cursorEpochSec] and
 * [onCursor] are handed to the night chart.
 */
@Composable
fun CardCharts(
    raDeg: Double,
    decDeg: Double,
    location: Location,
    twilightType: TwilightType,
    minAltitudeDeg: Double,
    maxNightHours: Double,
    today: LocalDate,
    tonight: DayRowData,
    horizon: HorizonProfile,
    modifier: Modifier = Modifier.width(defaultCardWidth),
    sparklineHeight: Dp = defaultSparklineHeight,
    nightChartHeight: Dp = defaultNightChartHeight,
    positionOn: ((LocalDate) -> Pair<Double, Double>)? = null,
    nightCaption: String = "Tonight",
    nightChartTip: String = "Altitude by hour: target, Moon and your horizon; shaded is usable dark time",
    cursorEpochSec: Long? = null,
    onCursor: ((Long?) -> Unit)? = null,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(columnSpacing),
    ) {
        // Only the sparkline receives maxNightHours, today and positionOn; the night chart takes
        // the prepared tonight data instead.
        EphemerisSparkline(
            raDeg = raDeg,
            decDeg = decDeg,
            location = location,
            twilightType = twilightType,
            minAltitudeDeg = minAltitudeDeg,
            maxNightHours = maxNightHours,
            today = today,
            horizon = horizon,
            modifier = Modifier.fillMaxWidth().height(sparklineHeight),
            positionOn = positionOn,
        )
        NightAltitudeChart(
            raDeg = raDeg,
            decDeg = decDeg,
            location = location,
            twilightType = twilightType,
            minAltitudeDeg = minAltitudeDeg,
            horizon = horizon,
            tonight = tonight,
            modifier = Modifier.fillMaxWidth().height(nightChartHeight),
            caption = nightCaption,
            tip = nightChartTip,
            cursorEpochSec = cursorEpochSec,
            onCursor = onCursor,
        )
    }
}

/**
 * Builds the [DayRowData] for the night-altitude chart. Without [night], the
 * date follows a clock that is refreshed once a minute.
 */
@Composable
fun rememberTonightInputs(
    location: Location,
    twilightType: TwilightType,
    night: LocalDate? = null,
): DayRowData {
    // The state object, not just its value, is later stored in DayRowData, so holders can read the
    // current time after each tick.
    val nowEpochSec = remember { mutableLongStateOf(Instant.now().epochSecond) }
    // Keyed on Unit, the loop starts once when this enters composition and is cancelled when it
    // leaves.
    LaunchedEffect(Unit) {
        while (true) {
            // The wait is 60,000 ms, so the derived date can change up to a minute after local
            // midnight.
            delay(60_000L)
            nowEpochSec.longValue = Instant.now().epochSecond
        }
    }
    // The derivation rereads the clock on every tick, but readers of today recompose only when the
    // resulting date differs, at most once a day. Keying on location rebuilds it for a new site.
    val today by remember(location) { derivedStateOf { dateFromEpoch(nowEpochSec, location) } }
    // A given night always wins; the clock date is used only when night is null.
    val index = night ?: today
    val schedule = remember(index, location, twilightType) {
        DaylightCalculator.nightSpan(index, location, twilightType)
    }
    // A null span leaves the sampled series null too.
    val segment = remember(schedule, location) {
        schedule?.let { DaylightCalculator.sampleSeries(location, it) }
    }
    // The clock state is a stable object and not a key, so ticks reuse the same DayRowData.
    return remember(index, schedule, segment) {
        DayRowData(index, schedule, segment, nowEpochSec)
    }
}

/**
 * Remembers the maximum night length in hours for [location], [twilightType]
 * and [today].
 */
@Composable
fun rememberMaxNightHours(location: Location, twilightType: TwilightType, today: LocalDate): Double =
    remember(location, twilightType, today) {
        NightWindowFinder.longestDarkSpanHours(location, twilightType, today)
    }

/**
 * Reading longValue here inside derivedStateOf is what registers the clock as a dependency.
 */
private fun dateFromEpoch(state: MutableLongState, location: Location): LocalDate =
    TwilightCalculator.localDateOf(state.longValue, location)
