package com.taldarix.nightfront.discovery

/** A catalogued variable star near the detection, with its J2000 position in degrees. */
data class KnownVariable(val name: String, val raDeg: Double, val decDeg: Double)
