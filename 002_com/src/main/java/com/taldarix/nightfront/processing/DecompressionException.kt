package com.taldarix.nightfront.processing

import java.io.IOException

/**
 * A block carries a codec this reader can't decode, or the bytes do not decode as the
 * codec says they will.
 */
class DecompressionException(message: String) : IOException(message)
