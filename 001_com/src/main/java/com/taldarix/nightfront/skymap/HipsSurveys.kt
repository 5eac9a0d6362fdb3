/*
 * Builds a fixed catalogue of HiPS image surveys once, when the object is first used, and offers
 * lookup by survey id. Every entry goes through createSurvey, which expands one relative path into
 * a URL per mirror host and fills shared defaults. createNsnsSurvey fixes the fields common to the
 * NSNS narrowband family. Because the host list is read from a system property while the list is
 * built, that property only takes effect if it is set before the object is first touched.
 */
package com.taldarix.nightfront.skymap

/**
 * Sky (HiPS) survey catalogue.
 *
 * Ships a curated set of surveys; each is served from the alasky mirror, with alaskybis as
 * the fallback.
 *
 * `defaultSurvey` is DSS2 colour.
 */
object HipsSurveys {

    /**
     * The order here is the catalogue order callers see. The unnamed arguments are id, title, path
     * and maxOrder. An entry gets 512-pixel tiles, jpg and an equatorial frame unless it overrides
     * them, as Finkbeiner does with 128 and galactic.
     */
    val surveys: List<HipsSurvey> = listOf(
        createSurvey(
            "CDS/P/DSS2/color",
            "DSS2 color",
            "DSS/DSSColor",
            9,
            skyFraction = 1.0,
            credit = "DSS2: Digitized Sky Surveys, STScI/NASA, colored & healpixed by CDS; CDS Aladin Sky Atlas, Unistra/CNRS - DSS colored",
            band = "visible",
            coverageNote = "whole sky",
        ),
        createSurvey(
            "CDS/P/PanSTARRS/DR1/color-z-zg-g",
            "Pan-STARRS DR1 color",
            "Pan-STARRS/DR1/color-z-zg-g",
            11,
            skyFraction = 0.7812,
            credit = "Pan-STARRS1: PS1 Science Consortium, via MAST/STScI and CDS",
            acknowledgment = "Images data retrieved from the Mikulski Archive for Space Telescopes (MAST) at STScI.",
            band = "visible",
            coverageNote = "north of −30°",
        ),
        createSurvey(
            "CDS/P/SDSS9/color",
            "SDSS9 color",
            "SDSS/DR9/color",
            10,
            skyFraction = 0.3562,
            credit = "SDSS: Sloan Digital Sky Survey, healpixed by CDS",
            band = "visible",
            coverageNote = "partial",
        ),
        createSurvey(
            "CDS/P/DESI-Legacy-Surveys/DR10/color",
            "DESI Legacy Surveys DR10 color",
            "DESI-legacy-surveys/DR10/CDS_P_DESI-Legacy-Surveys_DR10_color",
            11,
            format = "png",
            skyFraction = 0.6734,
            credit = "Legacy Surveys / D. Lang (Perimeter Institute)",
            band = "visible",
            coverageNote = "partial",
        ),
        createNsnsSurvey(
            dr = "ohs8",
            title = "NSNS DR0.2 · [OIII], Hα and [SII] color",
            skyFraction = 0.6484,
        ),
        createNsnsSurvey(dr = "halpha8", title = "NSNS DR0.2 · Hα", skyFraction = 0.6464),
        createNsnsSurvey(dr = "oiii8", title = "NSNS DR0.2 · [OIII]", skyFraction = 0.6464),
        createNsnsSurvey(dr = "sii8", title = "NSNS DR0.2 · [SII]", skyFraction = 0.6464),
        createSurvey(
            "CDS/P/Finkbeiner",
            "Finkbeiner Hα composite",
            "FinkbeinerHalpha",
            3,
            tileWidth = 128,
            frame = "galactic",
            skyFraction = 1.0,
            credit = "H-alpha: D. Finkbeiner (2003, ApJS 146, 407), via CDS",
            band = "narrowband",
            coverageNote = "whole sky, coarse",
        ),
        createSurvey(
            "CDS/P/2MASS/color",
            "2MASS color",
            "2MASS/Color",
            9,
            skyFraction = 1.0,
            credit = "2MASS: University of Massachusetts & IPAC/Caltech, via CDS",
            acknowledgment = "This publication makes use of data products from the Two Micron All Sky Survey, which is a joint project of the University of Massachusetts and the Infrared Processing and Analysis Center/California Institute of Technology, funded by the National Aeronautics and Space Administration and the National Science Foundation.",
            band = "infrared-other",
            coverageNote = null,
        ),
        createSurvey(
            "CDS/P/DM/flux-color-Rp-G-Bp/I/355/gaiadr3",
            "Gaia DR3 color",
            "ancillary/GaiaDR3/color-Rp-G-Bp-flux-map",
            7,
            skyFraction = 1.0,
            credit = "ESA/Gaia/DPAC, via CDS",
            attributionRequired = true,
            band = "infrared-other",
            coverageNote = null,
        ),
    )

    /**
     * Index behind getSurvey and defaultSurvey. associateBy keeps the last survey for a repeated
     * id, but every id in the list is distinct. It is built after surveys, so the list is already
     * filled when this runs.
     */
    private val surveysByKey: Map<String, HipsSurvey> = surveys.associateBy { it.id }

    /**
     * Every survey it makes has source "curated" and minOrder 0, and band is stored as the
     * survey's group. The system property is read again on each call, so every survey sees the
     * same setting. Host order carries through to the URL list, so the first host stays the
     * primary.
     */
    private fun createSurvey(
        id: String,
        title: String,
        path: String,
        maxOrder: Int,
        tileWidth: Int = 512,
        format: String = "jpg",
        frame: String = "equatorial",
        skyFraction: Double,
        credit: String,
        acknowledgment: String? = null,
        attributionRequired: Boolean = false,
        band: String,
        coverageNote: String?,
    ): HipsSurvey {
        // The order matters: alasky comes first and alaskybis is the fallback. path is appended
        // verbatim to both hosts.
        // The hosts are a setting (comma-separated), so runs and tests can point them elsewhere.
        val hosts = System.getProperty("nightfront.hips.hosts")?.split(',')
            ?: listOf("https://alasky.cds.unistra.fr", "https://alaskybis.cds.unistra.fr")
        // Trimming spaces and trailing slashes leaves exactly one slash between host and path. For
        // example, " host/ " with "DSS/DSSColor" gives "host/DSS/DSSColor". The result has one URL
        // per host entry, in the same order.
        val urls = hosts.map { "${it.trim().trimEnd('/')}/$path" }
        // The property after the URL list keeps its default.
        return HipsSurvey(
            id,
            title,
            "curated",
            urls,
            frame = frame,
            minOrder = 0,
            maxOrder = maxOrder,
            tileWidth = tileWidth,
            format = format,
            skyFraction = skyFraction,
            credit = credit,
            acknowledgment = acknowledgment,
            group = band,
            coverageNote = coverageNote,
        )
    }

    /**
     * The dr code is built into both the id and the path. For example, "ohs8" gives the id
     * "simg.de/P/NSNS/DR0_2/ohs8" and the path "simg.de/simg.de_P_NSNS_DR0_2_ohs8". All variants
     * share maxOrder 6, png tiles, the same credit and acknowledgment, required attribution and
     * the narrowband group, so only title and skyFraction differ.
     */
    private fun createNsnsSurvey(dr: String, title: String, skyFraction: Double): HipsSurvey =
        createSurvey(
            id = "simg.de/P/NSNS/DR0_2/$dr",
            title = title,
            path = "simg.de/simg.de_P_NSNS_DR0_2_$dr",
            maxOrder = 6,
            format = "png",
            skyFraction = skyFraction,
            credit = "Northern Sky Narrowband Survey, Stefan Ziegenbalg (CC BY-NC-SA 4.0); H-alpha calibration from WHAM",
            acknowledgment = "I acknowledge use of WHAM data for background correction and intensity calibration of H-alpha data. The Wisconsin H-alpha Mapper (WHAM) and its H-alpha Sky Survey have been funded primarily by the National Science Foundation. The facility was designed and built with the help of the University of Wisconsin Graduate School, Physical Sciences Lab, and Space Astronomy Lab. NOAO staff at Kitt Peak and Cerro Tololo provided on-site support for its remote operation.",
            attributionRequired = true,
            band = "narrowband",
            coverageNote = "northern sky",
        )

    /** The DSS2 color survey. */
    val defaultSurvey: HipsSurvey get() = surveysByKey.getValue("CDS/P/DSS2/color")

    /**
     * Returns null for an unknown key; it needs an exact, case-sensitive match on the full id.
     * defaultSurvey instead uses getValue, which throws if its id is missing.
     */
    fun getSurvey(key: String): HipsSurvey? = surveysByKey[key]
}
