/*
 * Turns a master group into the ordered keyword cards written into the master frame's header.
 * Gain, offset, exposure and rotation come from the group key, while temperatures, binning, the
 * earliest date and the readout-mode and filter text come from the member frames. String values go
 * through quoteString and numbers through toString or formatDouble. The version and build instant
 * are supplied by the caller rather than read here.
 */
package com.taldarix.nightfront.processing

import java.time.Instant
import java.time.temporal.ChronoUnit

object HeaderCardBuilder {

    /**
     * Builds the list of MasterKeyword cards written into a master calibration frame.
     */
    fun buildHeaderCards(
        group: MasterGroup,
        version: String,
        now: Instant
    ): List<PixInsightScriptWriter.MasterKeyword> {
        // Cards are appended in a fixed order, which is the order of the returned list; a card
        // whose source value is missing is skipped rather than written empty.
        val cards = mutableListOf<PixInsightScriptWriter.MasterKeyword>()

        // 1. Identification
        cards.add(createCard("IMAGETYP", quoteString(masterTypeLabel(group.kind)), "Frame type"))

        // 2. Settings (from the group key and the frames)
        group.key.gain?.let { cards.add(createCard("GAIN", it.toString(), "Camera gain setting")) }
        group.key.offset?.let { cards.add(createCard("OFFSET", it.toString(), "Camera offset setting")) }
        // READOUTM is written only when the group key has a readout mode, but its text comes from
        // the first frame with a non-blank mode, so the card is absent if no frame has one.
        findObjectName(group)
            ?.let { cards.add(createCard("READOUTM", quoteString(it), "Camera readout mode")) }

        // Temperature
        val setTemp = group.frames.mapNotNull { it.setTempC }.firstOrNull()
        setTemp?.let { cards.add(createCard("SET-TEMP", formatDouble(it), "CCD temperature setpoint, deg C")) }
        // Frames without a CCD temperature are left out of the mean; for example, readings of
        // -10.0 and -9.0 from two of three frames give -9.5.
        val actualTempValues = group.frames.mapNotNull { it.ccdTempC }
        if (actualTempValues.isNotEmpty()) {
            val meanTemp = actualTempValues.average()
            cards.add(createCard("CCD-TEMP", formatDouble(meanTemp), "Mean CCD temperature of the subs, deg C"))
        }

        // Exposure
        group.key.exposureSec?.let {
            // EXPOSURE and EXPTIME always carry the same key value.
            cards.add(createCard("EXPOSURE", formatDouble(it), "Exposure time, seconds"))
            cards.add(createCard("EXPTIME", formatDouble(it), "Exposure time, seconds"))
        }

        // Filter
        findFilterName(group)
            ?.let { cards.add(createCard("FILTER", quoteString(it), "Filter name")) }

        // Rotator
        group.key.rotationClusterDeg?.let { cards.add(createCard("ROTATOR", formatDouble(it), "Mechanical rotator angle, deg")) }

        // Binning
        val binX = group.frames.mapNotNull { it.binX }.firstOrNull()
        // XBINNING and YBINNING are taken independently, each from the first frame that has that
        // axis.
        binX?.let { cards.add(createCard("XBINNING", it.toString(), "Horizontal binning")) }
        val binY = group.frames.mapNotNull { it.binY }.firstOrNull()
        binY?.let { cards.add(createCard("YBINNING", it.toString(), "Vertical binning")) }

        // 3. Dates & build info
        // Find earliest date for DATE-OBS
        group.frames.mapNotNull { it.dateObs }.minOrNull()?.let { date ->
            cards.add(createCard("DATE-OBS", quoteString(date.toString()), "Date/time of the earliest sub"))
        }

        cards.add(createCard("NFMASTER", quoteString("nightfront $version"), "Built by NightFront"))
        // NFSUBS counts every frame in the group, including frames that contributed no values to
        // the cards above.
        cards.add(createCard("NFSUBS", group.frames.size.toString(), "Number of subs integrated"))
        // Truncating to milliseconds limits the ISO-8601 text from Instant.toString to at most
        // three fraction digits.
        cards.add(createCard("NFBUILD", quoteString(now.truncatedTo(ChronoUnit.MILLIS).toString()), "Date/time NightFront built this master"))

        return cards
    }

    private fun createCard(name: String, value: String, comment: String) =
        PixInsightScriptWriter.MasterKeyword(name, value, comment)

    /**
     * Frame kinds not listed fall back to the plain label "Master".
     */
    private fun masterTypeLabel(kind: FrameKind): String = when (kind) {
        FrameKind.BIAS -> "Master Bias"
        FrameKind.DARK -> "Master Dark"
        FrameKind.FLAT -> "Master Flat"
        FrameKind.DARKFLAT -> "Master Dark Flat"
        else -> "Master"
    }

    private fun findObjectName(group: MasterGroup): String? =
        if (group.key.readoutModeName != null) {
            group.frames.firstOrNull { !it.readoutModeName.isNullOrBlank() }?.readoutModeName
        } else {
            null
        }

    /**
     * Works like findObjectName: the key value only gates the card, and the text written is the
     * first non-blank frame filter.
     */
    private fun findFilterName(group: MasterGroup): String? =
        if (group.key.filter != null) {
            group.frames.firstOrNull { !it.filter.isNullOrBlank() }?.filter
        } else {
            null
        }

    /**
     * Example: a'b becomes 'a''b'.
     */
    private fun quoteString(s: String): String {
        // FITS strings should be surrounded by single quotes.
        // We should also escape single quotes by doubling them (standard FITS).
        return "'" + s.replace("'", "''") + "'"
    }

    /**
     * Double.toString gives text such as 300.0, and switches to exponent form such as 1.0E-4 for
     * small magnitudes.
     */
    private fun formatDouble(d: Double): String {
        return d.toString()
    }
}
