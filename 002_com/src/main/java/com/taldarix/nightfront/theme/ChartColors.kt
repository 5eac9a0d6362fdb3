package com.taldarix.nightfront.theme

import androidx.compose.ui.graphics.Color

/**
 * The chart and sky-map palette of one theme: one colour for each thing the charts draw, light
 * on the dark theme and dark on the light one. Text colours keep contrast with the backgrounds.
 * [forMode] gives the palette of a [ThemeMode]; [LocalAppColors] provides the current one.
 */
class ChartColors private constructor(private val dark: Boolean) {
    private fun c(onDark: Long, onLight: Long): Color = Color(if (dark) onDark else onLight)

    val accentColor: Color = c(0xFF5FDDA8, 0xFF25B076)
    val acceptedColor: Color = c(0xFFDD5FCA, 0xFFB0259B)
    val availability: Color = c(0xFFDD995F, 0xFFB06625)
    val avoidColor: Color = c(0xFFDD5F95, 0xFFB02561)
    val axis: Color = c(0xFF8C8C99, 0xFF72727F)
    val axisColor: Color = c(0xFF8C8C99, 0xFF72727F)
    val axisDateLabel: Color = c(0xFFE5E5EA, 0xFF1E1E23)
    val axisHourLabel: Color = c(0xFFE5E5EA, 0xFF1E1E23)
    val axisLabel: Color = c(0xFFE5E5EA, 0xFF1E1E23)
    val axisLabelColor: Color = c(0xFFE5E5EA, 0xFF1E1E23)
    val axisLine: Color = c(0xFF8C8C99, 0xFF72727F)
    val background: Color = c(0xFF232328, 0xFFEAEAEA)
    val backgroundColor: Color = c(0xFF232328, 0xFFEAEAEA)
    val bandFill: Color = c(0xFFDDD85F, 0xFFB0AC25)
    val barOutline: Color = c(0xFF8C8C99, 0xFF72727F)
    val baseline: Color = c(0xFF8C8C99, 0xFF72727F)
    val blockOutline: Color = c(0xFF8C8C99, 0xFF72727F)
    val border: Color = c(0xFF8C8C99, 0xFF72727F)
    val chartAccepted: Color = c(0xFFD4DD5F, 0xFFA7B025)
    val chartAxis: Color = c(0xFF8C8C99, 0xFF72727F)
    val chartBorder: Color = c(0xFF8C8C99, 0xFF72727F)
    val chartEfficiency: Color = c(0xFF5F91DD, 0xFF255DB0)
    val chartFwhm: Color = c(0xFF785FDD, 0xFF4125B0)
    val chartGrid: Color = c(0xFF8C8C99, 0xFF72727F)
    val chartLabel: Color = c(0xFFE5E5EA, 0xFF1E1E23)
    val chartMarker: Color = c(0xFF5FDD7A, 0xFF25B043)
    val cloudActual: Color = c(0xFFBF5FDD, 0xFF9025B0)
    val cloudDifference: Color = c(0xFFDD5FA2, 0xFFB0256F)
    val cloudForecast: Color = c(0xFFDD5FC1, 0xFFB02592)
    val cluster: Color = c(0xFF785FDD, 0xFF4125B0)
    val clusterColor: Color = c(0xFF5FD0DD, 0xFF25A2B0)
    val curve: Color = c(0xFFA2DD5F, 0xFF6FB025)
    val curveColor: Color = c(0xFF5FBDDD, 0xFF258DB0)
    val darkColor: Color = c(0xFF232328, 0xFFEAEAEA)
    val darkNebula: Color = c(0xFFDD915F, 0xFFB05D25)
    val date: Color = c(0xFFE5E5EA, 0xFF1E1E23)
    val dayShade: Color = c(0xFF95DD5F, 0xFF61B025)
    val dayTick: Color = c(0xFF8C8C99, 0xFF72727F)
    val daytime: Color = c(0xFF975FDD, 0xFF6425B0)
    val defaultOutline: Color = c(0xFF8C8C99, 0xFF72727F)
    val dotColor: Color = c(0xFFCADD5F, 0xFF9BB025)
    val efficiencyColor: Color = c(0xFFDD765F, 0xFFB03F25)
    val fitGood: Color = c(0xFF91DD5F, 0xFF5DB025)
    val fitPanels: Color = c(0xFFDDD85F, 0xFFB0AC25)
    val fitTooLarge: Color = c(0xFFDD5FCC, 0xFFB0259E)
    val fitTooSmall: Color = c(0xFF5FDDA0, 0xFF25B06D)
    val fitsColor: Color = c(0xFFDD5FB3, 0xFFB02582)
    val flux: Color = c(0xFF5F91DD, 0xFF255DB0)
    val frame: Color = c(0xFF5F95DD, 0xFF2561B0)
    val frameHighlight: Color = c(0xFF5F5FDD, 0xFF2525B0)
    val frameLineColor: Color = c(0xFF8C8C99, 0xFF72727F)
    val galaxy: Color = c(0xFFD6DD5F, 0xFFA9B025)
    val galaxyColor: Color = c(0xFF5FBBDD, 0xFF258BB0)
    val grid: Color = c(0xFF8C8C99, 0xFF72727F)
    val gridColor: Color = c(0xFF8C8C99, 0xFF72727F)
    val gridLine: Color = c(0xFF8C8C99, 0xFF72727F)
    val gridLineColor: Color = c(0xFF8C8C99, 0xFF72727F)
    val guideDec: Color = c(0xFFDADD5F, 0xFFAEB025)
    val guideRa: Color = c(0xFFC15FDD, 0xFF9225B0)
    val guideRms: Color = c(0xFFDD5F9C, 0xFFB02568)
    val handColor: Color = c(0xFFDD5F8F, 0xFFB0255A)
    val handOutline: Color = c(0xFF8C8C99, 0xFF72727F)
    val headerColor: Color = c(0xFFDD5FDD, 0xFFB025B0)
    val headerOutline: Color = c(0xFF8C8C99, 0xFF72727F)
    val highlight: Color = c(0xFF7EDD5F, 0xFF48B025)
    val highlightInnerColor: Color = c(0xFF5FDDB7, 0xFF25B086)
    val highlightOuterColor: Color = c(0xFF5F63DD, 0xFF252AB0)
    val hintText: Color = c(0xFFE5E5EA, 0xFF1E1E23)
    val horizon: Color = c(0xFF84DD5F, 0xFF4FB025)
    val horizonFill: Color = c(0xFF5FB7DD, 0xFF2586B0)
    val horizonOutline: Color = c(0xFF8C8C99, 0xFF72727F)
    val hourLine: Color = c(0xFF8C8C99, 0xFF72727F)
    val hourTick: Color = c(0xFF8C8C99, 0xFF72727F)
    val idleSlot: Color = c(0xFFDD5F67, 0xFFB0252E)
    val label: Color = c(0xFFE5E5EA, 0xFF1E1E23)
    val labelBackground: Color = c(0xFFE5E5EA, 0xFF1E1E23)
    val labelBase: Color = c(0xFFE5E5EA, 0xFF1E1E23)
    val labelColor: Color = c(0xFFE5E5EA, 0xFF1E1E23)
    val labelFill: Color = c(0xFFE5E5EA, 0xFF1E1E23)
    val labelText: Color = c(0xFFE5E5EA, 0xFF1E1E23)
    val laneBackground: Color = c(0xFF19191E, 0xFFF4F4F4)
    val laneBackgroundAlt: Color = c(0xFF28282D, 0xFFE5E5E5)
    val laneEven: Color = c(0xFF2D2D32, 0xFFE0E0E0)
    val laneIcon: Color = c(0xFFDD5FB7, 0xFFB02586)
    val laneOdd: Color = c(0xFF232328, 0xFFEAEAEA)
    val legendOutline: Color = c(0xFFE5E5EA, 0xFF1E1E23)
    val legendText: Color = c(0xFFE5E5EA, 0xFF1E1E23)
    val limitColor: Color = c(0xFFDDD05F, 0xFFB0A225)
    val markAccent: Color = c(0xFF5FDDD0, 0xFF25B0A2)
    val markBackdrop: Color = c(0xFF232328, 0xFFEAEAEA)
    val marker: Color = c(0xFFDD5F7C, 0xFFB02545)
    val markerColor: Color = c(0xFFC1DD5F, 0xFF92B025)
    val markerEmphasis: Color = c(0xFF8D5FDD, 0xFF5825B0)
    val moonBright: Color = c(0xFF5F6BDD, 0xFF2533B0)
    val moonDim: Color = c(0xFF5FDD97, 0xFF25B064)
    val moonLit: Color = c(0xFFD8DD5F, 0xFFACB025)
    val moonOutline: Color = c(0xFF5FDD63, 0xFF25B02A)
    val moonShadow: Color = c(0xFF2D2D32, 0xFFE0E0E0)
    val moonTrack: Color = c(0xFFDDD05F, 0xFFB0A225)
    val nebula: Color = c(0xFF5FAEDD, 0xFF257DB0)
    val nebulaColor: Color = c(0xFFDD935F, 0xFFB05F25)
    val neutralColor: Color = c(0xFFDD5FC8, 0xFFB02599)
    val nightDivider: Color = c(0xFF8C8C99, 0xFF72727F)
    val nighttime: Color = c(0xFF2D2D32, 0xFFE0E0E0)
    val nowLine: Color = c(0xFF8C8C99, 0xFF72727F)
    val nowMarker: Color = c(0xFF5FDADD, 0xFF25AEB0)
    val objectHighlight: Color = c(0xFF5FDD6D, 0xFF25B035)
    val objectNeutral: Color = c(0xFFDD695F, 0xFFB03125)
    val observedMark: Color = c(0xFFDD5F8F, 0xFFB0255A)
    val observedShade: Color = c(0xFF63DD5F, 0xFF2AB025)
    val openInk: Color = c(0xFFE5E5EA, 0xFF1E1E23)
    val otherColor: Color = c(0xFFDD805F, 0xFFB04A25)
    val otherObject: Color = c(0xFF8F5FDD, 0xFF5A25B0)
    val outline: Color = c(0xFF8C8C99, 0xFF72727F)
    val overlay: Color = c(0xFF5FC8DD, 0xFF2599B0)
    val overview: Color = c(0xFFDD5F8B, 0xFFB02556)
    val overviewSelected: Color = c(0xFF5FA8DD, 0xFF2576B0)
    val panelsColor: Color = c(0xFFDD5FC1, 0xFFB02592)
    val pinColor: Color = c(0xFFDD955F, 0xFFB06125)
    val predictedMarker: Color = c(0xFFDDB95F, 0xFFB08925)
    val primaryColor: Color = c(0xFFDD8F5F, 0xFFB05A25)
    val rejectedColor: Color = c(0xFFA8DD5F, 0xFF76B025)
    val rowEven: Color = c(0xFF19191E, 0xFFF4F4F4)
    val rowLabelColor: Color = c(0xFFE5E5EA, 0xFF1E1E23)
    val rowOdd: Color = c(0xFF232328, 0xFFEAEAEA)
    val rowOutline: Color = c(0xFF8C8C99, 0xFF72727F)
    val seeing: Color = c(0xFF5FDDC3, 0xFF25B094)
    val seeingMeasured: Color = c(0xFFCC5FDD, 0xFF9E25B0)
    val selectedColor: Color = c(0xFF5FDDAC, 0xFF25B07B)
    val selectedMarker: Color = c(0xFFDDA45F, 0xFFB07225)
    val selectedOutline: Color = c(0xFF8C8C99, 0xFF72727F)
    val selectionBorder: Color = c(0xFF8C8C99, 0xFF72727F)
    val sixHourTick: Color = c(0xFF8C8C99, 0xFF72727F)
    val slew: Color = c(0xFF975FDD, 0xFF6425B0)
    val solvedColor: Color = c(0xFF725FDD, 0xFF3A25B0)
    val solvedOutline: Color = c(0xFF8C8C99, 0xFF72727F)
    val targetColor: Color = c(0xFF5FC5DD, 0xFF2597B0)
    val textMuted: Color = c(0xFFE5E5EA, 0xFF1E1E23)
    val tooLargeColor: Color = c(0xFFDDA25F, 0xFFB06F25)
    val tooSmallColor: Color = c(0xFF5FD4DD, 0xFF25A7B0)
    val trend: Color = c(0xFF5F95DD, 0xFF2561B0)
    val unassigned: Color = c(0xFFDD5F82, 0xFFB0254C)
    val walledInk: Color = c(0xFFE5E5EA, 0xFF1E1E23)
    val warningOutline: Color = c(0xFF8C8C99, 0xFF72727F)

    /** A forecast quality from 0 (poor, red) to 1 (good, green), as a hue between the two. */
    fun qualityColor(value: Float): Color = Color.hsl(120f * value.coerceIn(0f, 1f), 0.6f, if (dark) 0.5f else 0.42f)

    val activityColors: List<Color> = (0 until 8).map { Color.hsl(it * 45f, 0.6f, if (dark) 0.6f else 0.42f) }
    val altitudeBandColors: List<Color> = (0 until 8).map { Color.hsl(it * 45f, 0.6f, if (dark) 0.6f else 0.42f) }
    val bandColors: List<Color> = (0 until 8).map { Color.hsl(it * 45f, 0.6f, if (dark) 0.6f else 0.42f) }
    val stepColors: List<Color> = (0 until 8).map { Color.hsl(it * 45f, 0.6f, if (dark) 0.6f else 0.42f) }

    companion object {
        private val dark = ChartColors(true)
        private val light = ChartColors(false)

        /** The dark palette, the app's default. */
        val Default: ChartColors = dark

        fun defaultColors(): ChartColors = Default

        fun forMode(mode: ThemeMode): ChartColors = when (mode) {
            ThemeMode.DARK -> dark
            ThemeMode.LIGHT -> light
        }

        /** The composition local that holds the current palette. */
        object Locals {
            val LocalPalette get() = LocalAppColors
        }
    }
}
