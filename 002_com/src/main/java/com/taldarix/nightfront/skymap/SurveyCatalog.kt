/*
 * Holds a fixed, ordered list of HiPS survey definitions and looks them up by id. Each entry is
 * built by newCurated. newCurated assembles the service URL list from the default hosts plus any
 * extra mirrors, then copies the other settings into a HipsSurvey. newNsnsSource supplies the
 * shared settings of the four narrowband entries from a short key. catalogsById is built once from
 * catalogs when the object initialises, so both lookups see exactly these entries.
 */
package com.taldarix.nightfront.skymap

object SurveyCatalog {
    /**
     * Entries that omit tileSize, format or frame get 512, jpg and equatorial. Only the Finkbeiner
     * entry overrides tileSize and frame, and only DESI and the narrowband entries use png.
     * minOrder is 0 for all.
     */
    val catalogs: List<HipsSurvey> = listOf(
        newCurated(
            id = "CDS/P/DSS2/color",
            name = "DSS2 color",
            path = "DSS/DSSColor",
            maxOrder = 9,
            brightness = 1.0,
            credit = "DSS2: Digitized Sky Surveys, STScI/NASA, colored & healpixed by CDS; CDS Aladin Sky Atlas, Unistra/CNRS - DSS colored",
            band = "visible",
            coverage = "whole sky",
            mirrors = listOf(
                "https://irsa.ipac.caltech.edu/data/hips/CDS/DSS2/color",
                "https://skies.esac.esa.int/DSSColor",
                "https://casda.csiro.au/hips/DSS2/color",
                "https://stpubdata.s3.us-east-1.amazonaws.com/mast/skybackgrounds/DSSColor",
            ),
        ),
        newCurated(
            id = "CDS/P/PanSTARRS/DR1/color-z-zg-g",
            name = "Pan-STARRS DR1 color",
            path = "Pan-STARRS/DR1/color-z-zg-g",
            maxOrder = 11,
            brightness = 0.7812,
            credit = "Pan-STARRS1: PS1 Science Consortium, via MAST/STScI and CDS",
            acknowledgement =
                "Images data retrieved from the Mikulski Archive for Space Telescopes (MAST) at STScI.",
            band = "visible",
            coverage = "north of \u221230\u00b0",
        ),
        newCurated(
            id = "CDS/P/SDSS9/color",
            name = "SDSS9 color",
            path = "SDSS/DR9/color",
            maxOrder = 10,
            brightness = 0.3562,
            credit = "SDSS: Sloan Digital Sky Survey, healpixed by CDS",
            band = "visible",
            coverage = "partial",
            mirrors = listOf(
                "https://irsa.ipac.caltech.edu/data/hips/CDS/SDSS/DR9/color",
                "https://skies.esac.esa.int/SDSS9Color",
            ),
        ),
        newCurated(
            id = "CDS/P/DESI-Legacy-Surveys/DR10/color",
            name = "DESI Legacy Surveys DR10 color",
            path = "DESI-legacy-surveys/DR10/CDS_P_DESI-Legacy-Surveys_DR10_color",
            maxOrder = 11,
            format = "png",
            brightness = 0.6734,
            credit = "Legacy Surveys / D. Lang (Perimeter Institute)",
            band = "visible",
            coverage = "partial",
        ),
        newNsnsSource("ohs8", "NSNS DR0.2 \u00b7 [OIII], H\u03b1 and [SII] color", 0.6484),
        newNsnsSource("halpha8", "NSNS DR0.2 \u00b7 H\u03b1", 0.6464),
        newNsnsSource("oiii8", "NSNS DR0.2 \u00b7 [OIII]", 0.6464),
        newNsnsSource("sii8", "NSNS DR0.2 \u00b7 [SII]", 0.6464),
        newCurated(
            id = "CDS/P/Finkbeiner",
            name = "Finkbeiner H\u03b1 composite",
            path = "FinkbeinerHalpha",
            maxOrder = 3,
            tileSize = 128,
            frame = "galactic",
            brightness = 1.0,
            credit = "H-alpha: D. Finkbeiner (2003, ApJS 146, 407), via CDS",
            band = "narrowband",
            coverage = "whole sky, coarse",
            mirrors = listOf("https://skies.esac.esa.int/FinkbeinerHa"),
        ),
        newCurated(
            id = "CDS/P/2MASS/color",
            name = "2MASS color",
            path = "2MASS/Color",
            maxOrder = 9,
            brightness = 1.0,
            credit = "2MASS: University of Massachusetts & IPAC/Caltech, via CDS",
            acknowledgement =
                "This publication makes use of data products from the Two Micron All Sky Survey, " +
                    "which is a joint project of the University of Massachusetts and the Infrared " +
                    "Processing and Analysis Center/California Institute of Technology, funded by " +
                    "the National Aeronautics and Space Administration and the National Science " +
                    "Foundation.",
            band = "infrared-other",
            coverage = null,
            mirrors = listOf("https://irsa.ipac.caltech.edu/data/hips/CDS/2MASS/Color"),
        ),
        newCurated(
            id = "CDS/P/DM/flux-color-Rp-G-Bp/I/355/gaiadr3",
            name = "Gaia DR3 color",
            path = "ancillary/GaiaDR3/color-Rp-G-Bp-flux-map",
            maxOrder = 7,
            brightness = 1.0,
            credit = "ESA/Gaia/DPAC, via CDS",
            dimmed = true,
            band = "infrared-other",
            coverage = null,
        ),
    )

    /**
     * associateBy keeps the last entry for a repeated id; the ids listed here are all distinct.
     */
    private val catalogsById: Map<String, HipsSurvey> = catalogs.associateBy { it.id }

    /**
     * Returns null for an unknown id rather than throwing.
     */
    fun getById(id: String): HipsSurvey? = catalogsById[id]

    /**
     * getValue throws NoSuchElementException if this id is absent from catalogs; it matches the
     * first entry in the list.
     */
    fun getDefaultSource(): HipsSurvey = catalogsById.getValue("CDS/P/DSS2/color")

    // The two CDS Aladin hosts come first, followed by any extra mirrors.
    private fun newCurated(
        id: String,
        name: String,
        path: String,
        maxOrder: Int,
        tileSize: Int = 512,
        format: String = "jpg",
        frame: String = "equatorial",
        brightness: Double,
        credit: String,
        acknowledgement: String? = null,
        dimmed: Boolean = false,
        band: String,
        coverage: String?,
        mirrors: List<String> = emptyList(),
    ): HipsSurvey {
        // Only the two default hosts get path appended. Mirrors are full base URLs that are not
        // built from path, so they must be kept in step with it separately. The order in baseUrls
        // follows this list.
        // The two hosts are a setting (comma-separated), as in HipsSurveys.
        val hosts = System.getProperty("nightfront.hips.hosts")?.split(',')
            ?: listOf("https://alasky.cds.unistra.fr", "https://alaskybis.cds.unistra.fr")
        // Each host is trimmed and stripped of trailing slashes before "/" and path are appended,
        // so host "h/" with path "DSS/DSSColor" yields "h/DSS/DSSColor". When the property is set,
        // its entries replace both defaults, however many entries there are.
        val urls = hosts.map { "${it.trim().trimEnd('/')}/$path" }.toMutableList()
        // Mirrors are appended unchanged after the host URLs, so the DSS2 color entry ends up with
        // two host URLs followed by four mirrors.
        urls += mirrors
        // Parameter names differ from the HipsSurvey fields. name becomes title, brightness
        // becomes skyFraction, band becomes group, coverage becomes coverageNote, tileSize becomes
        // tileWidth, and acknowledgement becomes acknowledgment. kind is always "curated".
        return HipsSurvey(
            id = id,
            title = name,
            kind = "curated",
            serviceUrls = urls,
            frame = frame,
            minOrder = 0,
            maxOrder = maxOrder,
            tileWidth = tileSize,
            format = format,
            skyFraction = brightness,
            credit = credit,
            acknowledgment = acknowledgement,
            group = band,
            coverageNote = coverage,
        )
    }

    /**
     * The key is substituted into id, path and the mirror URL, so the four narrowband entries
     * differ only in key, name and brightness. All of them share maxOrder 6, png tiles, dimmed
     * display, the narrowband group, the same credit and acknowledgement, and three URLs: two
     * hosts plus one mirror.
     */
    private fun newNsnsSource(key: String, name: String, brightness: Double): HipsSurvey = newCurated(
        id = "simg.de/P/NSNS/DR0_2/$key",
        name = name,
        path = "simg.de/simg.de_P_NSNS_DR0_2_$key",
        maxOrder = 6,
        format = "png",
        brightness = brightness,
        credit =
            "Northern Sky Narrowband Survey, Stefan Ziegenbalg (CC BY-NC-SA 4.0); " +
                "H-alpha calibration from WHAM",
        acknowledgement =
            "I acknowledge use of WHAM data for background correction and intensity calibration " +
                "of H-alpha data. The Wisconsin H-alpha Mapper (WHAM) and its H-alpha Sky Survey " +
                "have been funded primarily by the National Science Foundation. The facility was " +
                "designed and built with the help of the University of Wisconsin Graduate School, " +
                "Physical Sciences Lab, and Space Astronomy Lab. NOAO staff at Kitt Peak and Cerro " +
                "Tololo provided on-site support for its remote operation.",
        dimmed = true,
        band = "narrowband",
        coverage = "northern sky",
        mirrors = listOf("https://www.simg.de/nebulae3/dr0_2/$key"),
    )
}
