package com.taldarix.nightfront.skymap

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.InputStream

/**
 * A stars.bin catalog in four parallel float arrays, ra in degrees, dec in degrees, magnitude,
 * b minus v (NaN where unmeasured).
 */
class StarCatalog(
    val raDeg: FloatArray,
    val decDeg: FloatArray,
    val mag: FloatArray,
    private val bv: FloatArray,
) {
    val count get() = raDeg.size

    companion object {

        /** the bundled catalog, or null if the resource is absent */
        fun loadBundled(): StarCatalog? =
            SkyMapAssets::class.java.getResourceAsStream("/skymap/stars.bin")?.use { read(it) }

        /** parses one stars.bin stream */
        fun read(input: InputStream): StarCatalog {
            // An already buffered stream is not wrapped again.
            val stream = DataInputStream(if (input is BufferedInputStream) input else BufferedInputStream(input, 8192))
            val magic = ByteArray(4)
            stream.readFully(magic)
            require(String(magic, Charsets.US_ASCII) == "NFST") { "not a star file" }
            // A negative big-endian count makes the array allocation throw.
            val corpus = stream.readInt()
            val ra = FloatArray(corpus)
            val dec = FloatArray(corpus)
            val mag = FloatArray(corpus)
            val bv = FloatArray(corpus)
            // Each record is two floats and two shorts; a truncated stream throws EOFException.
            for (i in 0 until corpus) {
                ra[i] = stream.readFloat()
                dec[i] = stream.readFloat()
                // magnitude in hundredths
                mag[i] = stream.readShort() / 100.0f
                val bits = stream.readShort()
                // b minus v in thousandths; Short.MIN_VALUE marks a missing value
                bv[i] = if (bits == Short.MIN_VALUE) Float.NaN else bits / 1000.0f
            }
            return StarCatalog(ra, dec, mag, bv)
        }
    }
}
