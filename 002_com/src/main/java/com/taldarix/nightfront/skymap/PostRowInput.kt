package com.taldarix.nightfront.skymap

/**
 * What the post dialog holds for one row before it is checked: the typed fields as free text,
 * plus the picked system and target.
 *
 * @property rigText the rig exactly as typed.
 * @property system the recorded system the scale fields were prefilled from, if any.
 * @property integration the per-channel integration carried with the row.
 */
data class PostRowInput(
    val title: String = "",
    val objectText: String = "", val rigText: String = "",
    val scaleText: String = "", val focalLengthText: String = "",
    val pixelSizeText: String = "", val binningText: String = "", val drizzleText: String = "",
    val capturedFromText: String = "", val capturedToText: String = "",
    val system: PostSystem? = null, val targetId: String? = null,
    val integration: List<FilterIntegration> = emptyList(),
    val positionDeg: Pair<Double, Double>? = null,
    val raText: String = "",
    val decText: String = "",
)
