package com.taldarix.nightfront.skymap

/** The anchor class for the sky map's bundled resources under /skymap. */
object SkyMapAssets
