package com.taldarix.nightfront.skymap

/**
 * Descriptor of the bundled offline catalogs, with their credit line.
 */
val catalogsDescriptor = VectorLayer(
    "catalogs",
    "Catalogs",
    "Catalogs: OpenNGC by Alex Example " +
        "(CC BY-SA 4.0, code.example/alexexample/OpenNGC), " +
        "VizieR catalogs via CDS Strasbourg",
    false,
)
