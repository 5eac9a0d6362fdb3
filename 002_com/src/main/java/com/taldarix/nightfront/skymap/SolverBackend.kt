package com.taldarix.nightfront.skymap

/** The solving backends. */
enum class SolverBackend { POST, ASTAP, PIXINSIGHT, ONLINE }
