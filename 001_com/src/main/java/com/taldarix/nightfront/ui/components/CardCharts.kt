/*
 * Builds a card with two stacked charts, plus remembered inputs for it. CardCharts passes the same
 * target coordinates, site, twilight type and altitude limit to both charts. rememberTonightInputs
 * runs a clock that ticks each minute, derives tonight's date from it, and chains cached night
 * bounds and sample series into a ScanReport. rememberMaxNightHours caches a single hours value;
 * its result and the ScanReport have the types of CardCharts' maxNightHours and tonight
 * parameters.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.astro.DateRangeHelper
import com.taldarix.nightfront.astro.FeasibilityFinder
import com.taldarix.nightfront.astro.SkyScheduler
import com.taldarix.nightfront.model.HorizonProfile
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.TwilightType
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.delay

/**
 * Used only in the default modifier, so a caller-supplied modifier drops this width.
 */
private val cardWidth = 168.dp
private val defaultSparklineHeight = 96.dp
private val chartSpacing = 4.dp
private val defaultNightChartHeight = 76.dp

@Composable
fun CardCharts(
    raDeg: Double,
    decDeg: Double,
    location: Location,
    twilightType: TwilightType,
    minAltitudeDeg: Double,
    maxNightHours: Double,
    today: LocalDate,
    tonight: ScanReport,
    horizon: HorizonProfile?,
    modifier: Modifier = Modifier.width(cardWidth),
    sparklineHeight: Dp = defaultSparklineHeight,
    nightChartHeight: Dp = defaultNightChartHeight
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(chartSpacing)
    ) {
        // Only this chart receives today and maxNightHours; it gets no ScanReport.
        EphemerisSparkline(
            raDeg = raDeg,
            decDeg = decDeg,
            location = location,
            twilightType = twilightType,
            minAltitudeDeg = minAltitudeDeg,
            maxNightHours = maxNightHours,
            today = today,
            horizon = horizon,
            modifier = Modifier
                .fillMaxWidth()
                .height(sparklineHeight)
        )
        // Uses tonight's ScanReport in place of today and maxNightHours.
        SparklineChart(
            raDeg = raDeg,
            decDeg = decDeg,
            location = location,
            twilightType = twilightType,
            minAltitudeDeg = minAltitudeDeg,
            horizon = horizon,
            tonight = tonight,
            modifier = Modifier
                .fillMaxWidth()
                .height(nightChartHeight)
        )
    }
}

@Composable
fun rememberTonightInputs(
    location: Location,
    twilightType: TwilightType
): ScanReport {
    // The state holder itself, not its value, goes into the ScanReport, so the report can read the
    // latest tick without being rebuilt.
    val nowEpoch = remember { mutableLongStateOf(Instant.now().epochSecond) }
    // Refresh the clock once a minute so tonight's date can roll over.
    LaunchedEffect(Unit) {
        // The loop ends only when the composition is left and LaunchedEffect cancels it during
        // delay.
        while (true) {
            delay(60_000)
            nowEpoch.longValue = Instant.now().epochSecond
        }
    }

    // derivedStateOf notifies readers only when the date changes, not on each of the 1440 ticks
    // per day; the location key rebuilds the derivation for a new site.
    val tonightDate by remember(location) {
        derivedStateOf { DateRangeHelper.NightWindows.dateFor(nowEpoch.longValue, location) }
    }

    val nightEvents = remember(tonightDate, location, twilightType) {
        SkyScheduler.computeNightBounds(tonightDate, location, twilightType)
    }

    val moonTimes = remember(nightEvents, location) {
        // Null night bounds give null moonTimes instead of calling buildSampleSeries.
        nightEvents?.let { SkyScheduler.buildSampleSeries(location, it) }
    }

    // nowEpoch is not a key, so the same report survives each minute tick.
    return remember(tonightDate, nightEvents, moonTimes) {
        ScanReport(
            tonightDate,
            nightEvents,
            moonTimes,
            nowEpoch
        )
    }
}

@Composable
fun rememberMaxNightHours(
    location: Location,
    twilightType: TwilightType,
    today: LocalDate
): Double {
    return remember(location, twilightType, today) {
        FeasibilityFinder.maxWindowHours(location, twilightType, today)
    }
}
