package com.taldarix.nightfront.skymap

/// A function of three doubles returning a float.
fun interface FloatFunction3 {
  /**
   * As a fun interface, this can be given as a lambda.
   */
  fun evaluate(p1: Double, p2: Double, p3: Double): Float
}
