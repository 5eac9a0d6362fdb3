package com.taldarix.nightfront.processing

import java.io.IOException

/** Thrown when compressed bytes are not a valid lz4 block under this decoder's rules. */
class Lz4FormatException(message: String) : IOException(message)
