package com.taldarix.nightfront.remote

/** An exception carrying an [absolute] path. */
private class AbsolutePathException(val absolute: String) : Exception()
