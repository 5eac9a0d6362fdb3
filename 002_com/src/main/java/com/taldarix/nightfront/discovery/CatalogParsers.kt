/*
 * Defines the catalog sources that are read from VizieR tables, each paired with a parser. A
 * parser turns one row, given as a column-name-to-text map plus its RA/Dec in degrees, into a
 * CatalogObject. Every parser reads its designation column first and returns null if that column
 * is missing or blank. Otherwise it builds a canonical designation, a list of alias identifiers
 * and, where the table allows, a magnitude and a size in arcminutes. The shared helpers work out a
 * size from an area or a redshift, and they normalise the synonym designations that the HCG parser
 * filters.
 */
package com.taldarix.nightfront.discovery

import kotlin.math.PI
import kotlin.math.sqrt

/**
 * The Vizier-backed catalog sources.
 *
 * Each entry pairs a `VizierSource` (id, display label, Vizier table,
 * required columns, forced object type) with the parser lambda that
 * maps one row's fields, plus its RA/Dec in degrees, to a
 * `CatalogObject`, or to null when the row lacks its designation.
 */
val catalogs: List<VizierSource> = listOf(
    VizierSource(
        catalog = "Sh2",
        label = "Sharpless HII regions",
        source = "VII/20/catalog",
        columns = listOf("Sh2", "Diam", "Bright", "Form", "Struct"),
        otype = "HII",
        toCatalogObject = { f, ra, dec -> parseSh2(f, ra, dec) },
    ),
    VizierSource(
        catalog = "LBN",
        label = "Lynds Bright Nebulae",
        source = "VII/9/catalog",
        columns = listOf("Seq", "Diam1", "Diam2", "Bright", "Name"),
        otype = "RfN",
        toCatalogObject = { f, ra, dec -> parseLbn(f, ra, dec) },
    ),
    VizierSource(
        catalog = "LDN",
        label = "Lynds Dark Nebulae",
        source = "VII/7A/ldn",
        columns = listOf("LDN", "Area", "Opacity", "Barn"),
        otype = "DrkN",
        toCatalogObject = { f, ra, dec -> parseLdn(f, ra, dec) },
    ),
    VizierSource(
        catalog = "B",
        label = "Barnard dark nebulae",
        source = "VII/220A/barnard",
        columns = listOf("Barn", "Diam"),
        otype = "DrkN",
        toCatalogObject = { f, ra, dec -> parseBarnard(f, ra, dec) },
    ),
    VizierSource(
        catalog = "vdB",
        label = "van den Bergh reflection nebulae",
        source = "VII/21/catalog",
        columns = listOf("VdB", "Vmag", "Type", "BRadMax", "DM"),
        otype = "RfN",
        toCatalogObject = { f, ra, dec -> parseVdb(f, ra, dec) },
    ),
    VizierSource(
        catalog = "SNR",
        label = "Galactic supernova remnants",
        source = "VII/284/snrs",
        columns = listOf("SNR", "MajDiam", "MinDiam", "type", "Names"),
        otype = "SNR",
        toCatalogObject = { f, ra, dec -> parseSnr(f, ra, dec) },
    ),
    VizierSource(
        catalog = "PN",
        label = "Galactic planetary nebulae",
        source = "V/84/main",
        columns = listOf("PNG", "Name", "PK", "Idents"),
        otype = "PN",
        toCatalogObject = { f, ra, dec -> parsePn(f, ra, dec) },
    ),
    VizierSource(
        catalog = "Abell",
        label = "Abell clusters of galaxies (north)",
        source = "VII/110A/table3",
        columns = listOf("ACO", "m10", "z", "Rich", "Dclass", "BMtype"),
        otype = "GClus",
        toCatalogObject = { f, ra, dec -> parseAbellNorth(f, ra, dec) },
    ),
    VizierSource(
        catalog = "Abell",
        label = "Abell clusters of galaxies (south)",
        source = "VII/110A/table4",
        columns = listOf("ACO", "m10", "z", "Rich", "Dclass", "BMtype"),
        otype = "GClus",
        toCatalogObject = { f, ra, dec -> parseAbellSouth(f, ra, dec) },
    ),
    VizierSource(
        catalog = "Arp",
        label = "Arp peculiar galaxies",
        source = "VII/192/arplist",
        columns = listOf("Arp", "Name", "VT", "dim1", "dim2", "MType"),
        otype = "G",
        toCatalogObject = { f, ra, dec -> parseArp(f, ra, dec) },
    ),
    VizierSource(
        catalog = "HCG",
        label = "Hickson compact groups",
        source = "VII/213/groups",
        columns = listOf(
            "HCG", "AngSize", "Totmag", "MCount",
            "Aname1", "Aname2", "Aname3", "Aname4",
        ),
        otype = "GGroup",
        toCatalogObject = { f, ra, dec -> parseHcg(f, ra, dec) },
    ),
    VizierSource(
        catalog = "GCl",
        label = "Harris Milky Way globular clusters",
        source = "VII/202/catalog",
        columns = listOf("ID", "Name", "Vt", "Rh", "Rc"),
        otype = "GCl",
        toCatalogObject = { f, ra, dec -> parseGcl(f, ra, dec) },
    ),
)

// ---------- Shared parser helpers ----------

/**
 * Normalise a catalog designation to its canonical form: trim
 * whitespace, map a known prefix case-insensitively (N→NGC, I→IC,
 * U→UGC, M→M, ARP→Arp), and keep a single separating space.
 * Designations that aren't `<prefix><number>` pass through trimmed
 * and unchanged; a blank input gives null.
 */
internal fun normalizeDesignation(raw: String): String? {
    // If the input is blank, the function returns at once, so the regex below only ever sees a
    // non-empty, trimmed string.
    val s = raw.trim().ifEmpty { return null }
    // The pattern is anchored at both ends, so backtracking tries each alternative until the whole
    // string matches. For example, "NGC7317" matches as NGC, not as N followed by "GC7317". The
    // number must be digits with at most one trailing letter, so "N 224" and "arp319" match but
    // "NGC 224-1" does not.
    val match = Regex("^(ARP|VV|NGC|UGC|IC|N|U|I|M)\\s*(\\d+[A-Za-z]?)$", RegexOption.IGNORE_CASE)
        .find(s) ?: return s
    val (prefix, number) = match.destructured
    // Single-letter prefixes are expanded and the full prefixes are kept as they are. Only ARP
    // changes case, so "n 224" becomes "NGC 224" and "ARP319" becomes "Arp 319".
    val canonical = when (prefix.uppercase()) {
        "N" -> "NGC"
        "I" -> "IC"
        "U" -> "UGC"
        "M" -> "M"
        "NGC" -> "NGC"
        "IC" -> "IC"
        "UGC" -> "UGC"
        "VV" -> "VV"
        "ARP" -> "Arp"
        else -> prefix
    }
    // Exactly one space separates prefix and number, whatever spacing the input had. HCG aliases
    // depend on this form when they test for "Arp " or "VV ".
    return "$canonical $number"
}

/**
 * Diameter in arcminutes for a nebula whose only size is its surface
 * area in square degrees, modelled as a disc:
 * `diameter = 2 * sqrt(area / π)` degrees, converted to arcminutes.
 * Returns null for non-positive or non-finite areas.
 */
internal fun diameterFromArea(areaSqDeg: Double): Double? {
    // A NaN area fails the comparison, since all NaN comparisons are false, so the isFinite check
    // is what rejects it.
    if (areaSqDeg <= 0 || !areaSqDeg.isFinite()) return null
    // Worked example: 1 square degree gives 2 × sqrt(1/π) ≈ 1.128 degrees, which is about 67.7
    // arcminutes.
    return 2.0 * sqrt(areaSqDeg / PI) * 60.0
}

/**
 * Cluster angular size (arcminutes) estimated from a redshift: a fixed
 * physical size, scaled by a constant factor, over the distance
 * `c * z / H0` with H0 = 70 km/s/Mpc. Used for the Abell cluster
 * tables, which publish redshift instead of a diameter.
 * Returns null for non-positive or non-finite redshifts.
 */
internal fun angularSizeFromRedshift(z: Double): Double? {
    if (z <= 0.0 || !z.isFinite()) return null
    val hubbleConstant = 70.0 // km/s/Mpc
    val physicalSizeMpc = 2.0
    // Speed of light in km/s.
    val cKmPerSec = 299792.458
    // Worked example: for z = 0.05, the distance is 299792.458 × 0.05 / 70 ≈ 214.14 Mpc.
    val comovingDistanceMpc = ((cKmPerSec * z) / hubbleConstant)
    // This is a small-angle approximation, with size over distance taken directly as radians.
    // Continuing the example, 2 × 2.142857142857143 / 214.14 ≈ 0.02001 rad.
    val angleRad = physicalSizeMpc * 2.142857142857143 / comovingDistanceMpc
    // Radians go to degrees and then to arcminutes, so the z = 0.05 example gives about 1.147
    // degrees, or roughly 68.8 arcminutes. The size falls as 1/z.
    return Math.toDegrees(angleRad) * 60.0
}

// ---------- Per-catalog parsers ----------

private fun parseSh2(f: Map<String, String>, ra: Double, dec: Double): CatalogObject? {
    // The Sharpless number is used exactly as trimmed, without normalisation. The designation uses
    // the hyphenated "Sh2-" form, and the spaced "Sh 2-" form is added as a second identifier.
    val number = f["Sh2"]?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // The catalog gives a single diameter, so both axes get the same value. Text that is not a
    // number leaves both axes null.
    val diam = f["Diam"]?.trim()?.toDoubleOrNull()
    return CatalogObject(
        catalog = "Sh2",
        designation = "Sh2-$number",
        raDeg = ra,
        decDeg = dec,
        otype = "HII",
        majorAxisArcmin = diam,
        minorAxisArcmin = diam,
        identifiers = listOf("Sh2-$number", "Sh 2-$number"),
    )
}

private fun parseLbn(f: Map<String, String>, ra: Double, dec: Double): CatalogObject? {
    // The sequence number becomes the designation "LBN <seq>", and a blank value drops the row.
    val seq = f["Seq"]?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // Diam1 and Diam2 become the major and minor axes as given, and each can be null on its own.
    val d1 = f["Diam1"]?.trim()?.toDoubleOrNull()
    val d2 = f["Diam2"]?.trim()?.toDoubleOrNull()
    val aliases = buildList {
        add("LBN $seq")
        // Any text in the Name column is added as an alias verbatim, with no "LBN" prefix.
        f["Name"]?.trim()?.takeIf { it.isNotEmpty() }?.let { add(it) }
    }
    return CatalogObject(
        catalog = "LBN",
        designation = "LBN $seq",
        raDeg = ra,
        decDeg = dec,
        otype = "RfN",
        majorAxisArcmin = d1,
        minorAxisArcmin = d2,
        identifiers = aliases,
    )
}

private fun parseLdn(f: Map<String, String>, ra: Double, dec: Double): CatalogObject? {
    val ldn = f["LDN"]?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val area = f["Area"]?.trim()?.toDoubleOrNull()
    // The catalog gives only an area, so a disc-equivalent diameter is derived and used for both
    // axes. An area that is missing, unparsable or not positive leaves the size null.
    val diam = area?.let { diameterFromArea(it) }
    val aliases = buildList {
        add("LDN $ldn")
        // A filled Barn column is turned into a "B <value>" alias. This matches the designation
        // form the Barnard parser produces, so the two entries share an identifier.
        f["Barn"]?.trim()?.takeIf { it.isNotEmpty() }?.let { add("B $it") }
    }
    return CatalogObject(
        catalog = "LDN",
        designation = "LDN $ldn",
        raDeg = ra,
        decDeg = dec,
        otype = "DrkN",
        majorAxisArcmin = diam,
        minorAxisArcmin = diam,
        identifiers = aliases,
    )
}

private fun parseBarnard(f: Map<String, String>, ra: Double, dec: Double): CatalogObject? {
    // The designation is "B <number>", with "Barnard <number>" as an extra identifier.
    val number = f["Barn"]?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val diam = f["Diam"]?.trim()?.toDoubleOrNull()
    return CatalogObject(
        catalog = "B",
        designation = "B $number",
        raDeg = ra,
        decDeg = dec,
        otype = "DrkN",
        majorAxisArcmin = diam,
        minorAxisArcmin = diam,
        identifiers = listOf("B $number", "Barnard $number"),
    )
}

private fun parseVdb(f: Map<String, String>, ra: Double, dec: Double): CatalogObject? {
    val number = f["VdB"]?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // BRadMax is doubled to give a diameter, which is used for both axes. For example, 5 becomes
    // 10 arcminutes.
    val br = f["BRadMax"]?.trim()?.toDoubleOrNull()
    val majorDiam = br?.let { 2.0 * it }
    val aliases = buildList {
        add("vdB $number")
        // A filled DM column is added as an alias verbatim.
        f["DM"]?.trim()?.takeIf { it.isNotEmpty() }?.let { add(it) }
    }
    return CatalogObject(
        catalog = "vdB",
        designation = "vdB $number",
        raDeg = ra,
        decDeg = dec,
        otype = "RfN",
        majorAxisArcmin = majorDiam,
        minorAxisArcmin = majorDiam,
        identifiers = aliases,
    )
}

private fun parseSnr(f: Map<String, String>, ra: Double, dec: Double): CatalogObject? {
    val number = f["SNR"]?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // A missing Names column becomes an empty string, so the split below yields no aliases instead
    // of failing.
    val names = f["Names"]?.trim().orEmpty()
    // The whole Names text, commas included, is used as the common name. For example, "A, B" gives
    // the common name "A, B" and the separate aliases "A" and "B".
    val commonName = names.takeIf { it.isNotEmpty() }
    val major = f["MajDiam"]?.trim()?.toDoubleOrNull()
    val minor = f["MinDiam"]?.trim()?.toDoubleOrNull()
    val aliases = buildList {
        add("SNR $number")
        // The bare catalog number is added as an alias alongside the "SNR"-prefixed form.
        add(number)
        // `Names` is a comma-separated list of aliases.
        addAll(names.split(',').map { it.trim() }.filter { it.isNotEmpty() })
    }
    return CatalogObject(
        catalog = "SNR",
        designation = "SNR $number",
        commonName = commonName,
        raDeg = ra,
        decDeg = dec,
        otype = "SNR",
        majorAxisArcmin = major,
        minorAxisArcmin = minor,
        identifiers = aliases,
    )
}

private fun parsePn(f: Map<String, String>, ra: Double, dec: Double): CatalogObject? {
    // The designation is "PN G<png>". This parser sets no magnitude or size, so those fields get
    // whatever defaults CatalogObject has.
    val png = f["PNG"]?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val name = f["Name"]?.trim()?.takeIf { it.isNotEmpty() }
    val aliases = buildList {
        add("PN G$png")
        if (name != null) add(name)
        // A filled PK column becomes a "PK <value>" alias.
        f["PK"]?.trim()?.takeIf { it.isNotEmpty() }?.let { add("PK $it") }
        // The Idents text is split on commas before trimming. Each piece is trimmed afterwards,
        // and empty pieces are dropped.
        f["Idents"]?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.let { addAll(it) }
    }
    return CatalogObject(
        catalog = "PN",
        designation = "PN G$png",
        commonName = name,
        raDeg = ra,
        decDeg = dec,
        otype = "PN",
        identifiers = aliases,
    )
}

private fun parseAbell(f: Map<String, String>, ra: Double, dec: Double): CatalogObject? {
    val aco = f["ACO"]?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // A redshift that is zero, negative or unparsable is dropped here, so the size stays null.
    val z = f["z"]?.trim()?.toDoubleOrNull()?.takeIf { it > 0.0 }
    val sizeArcmin = z?.let { angularSizeFromRedshift(it) }
    // The m10 column is stored as the object's visual magnitude.
    val magnitude = f["m10"]?.trim()?.toDoubleOrNull()
    return CatalogObject(
        catalog = "Abell",
        designation = "Abell $aco",
        raDeg = ra,
        decDeg = dec,
        otype = "GClus",
        vMag = magnitude,
        majorAxisArcmin = sizeArcmin,
        minorAxisArcmin = sizeArcmin,
        identifiers = listOf("Abell $aco", "ACO $aco", "A $aco"),
    )
}

/**
 * The north table uses the shared Abell parser unchanged.
 */
private fun parseAbellNorth(f: Map<String, String>, ra: Double, dec: Double): CatalogObject? =
    parseAbell(f, ra, dec)

/**
 * The south table uses the same shared parser, so objects from both tables share the catalog id
 * "Abell".
 */
private fun parseAbellSouth(f: Map<String, String>, ra: Double, dec: Double): CatalogObject? =
    parseAbell(f, ra, dec)

private fun parseArp(f: Map<String, String>, ra: Double, dec: Double): CatalogObject? {
    val arp = f["Arp"]?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // The Name column, not "Arp <n>", becomes the designation. A row with no name is dropped even
    // if it has an Arp number.
    val name = f["Name"]?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // The VT column becomes the visual magnitude. dim1 and dim2 below become the major and minor
    // axes, each null when unparsable.
    val vt = f["VT"]?.trim()?.toDoubleOrNull()
    val aliases = listOf(name, "Arp $arp")
    return CatalogObject(
        catalog = "Arp",
        designation = name,
        raDeg = ra,
        decDeg = dec,
        otype = "G",
        vMag = vt,
        majorAxisArcmin = f["dim1"]?.trim()?.toDoubleOrNull(),
        minorAxisArcmin = f["dim2"]?.trim()?.toDoubleOrNull(),
        identifiers = aliases,
    )
}

private fun parseHcg(f: Map<String, String>, ra: Double, dec: Double): CatalogObject? {
    val hcg = f["HCG"]?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // The single angular size is used for both axes.
    val ang = f["AngSize"]?.trim()?.toDoubleOrNull()
    // Aname1..4 hold synonym designations; only the normalised Arp and
    // VV ones become aliases.
    val aliases = buildList {
        add("HCG $hcg")
        add("Hickson $hcg")
        for (col in listOf("Aname1", "Aname2", "Aname3", "Aname4")) {
            // Blank synonym columns are skipped.
            val raw = f[col]?.trim()?.takeIf { it.isNotEmpty() } ?: continue
            // Each synonym is normalised before the prefix test, so spellings such as "ARP319" or
            // "vv 116" still qualify. Synonyms of any other kind are left out.
            val canon = normalizeDesignation(raw) ?: continue
            if (canon.startsWith("Arp ") || canon.startsWith("VV ")) add(canon)
        }
    }
    return CatalogObject(
        catalog = "HCG",
        designation = "HCG $hcg",
        raDeg = ra,
        decDeg = dec,
        otype = "GGroup",
        vMag = f["Totmag"]?.trim()?.toDoubleOrNull(),
        majorAxisArcmin = ang,
        minorAxisArcmin = ang,
        identifiers = aliases,
    )
}

private fun parseGcl(f: Map<String, String>, ra: Double, dec: Double): CatalogObject? {
    // A missing ID drops the row.
    val raw = f["ID"]?.trim() ?: return null
    // Runs of whitespace inside the ID become one space, so "NGC  104" turns into "NGC 104". An ID
    // that is blank after trimming drops the row.
    val id = Regex("\\s+").replace(raw, " ").ifEmpty { return null }
    val name = f["Name"]?.trim()?.takeIf { it.isNotEmpty() }
    // Rh is taken in arcminutes, and values that are zero or negative are discarded.
    val rhArcmin = f["Rh"]?.trim()?.toDoubleOrNull()?.takeIf { it > 0.0 }
    // Rh is doubled into a diameter for both axes. For example, Rh = 1.5 gives 3 arcminutes.
    val diameter = rhArcmin?.let { 2.0 * it }
    return CatalogObject(
        catalog = "GCl",
        designation = id,
        commonName = name,
        raDeg = ra,
        decDeg = dec,
        otype = "GCl",
        vMag = f["Vt"]?.trim()?.toDoubleOrNull(),
        majorAxisArcmin = diameter,
        minorAxisArcmin = diameter,
        identifiers = listOfNotNull(id, name),
    )
}
