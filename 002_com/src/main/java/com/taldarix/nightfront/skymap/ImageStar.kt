package com.taldarix.nightfront.skymap

/** A survey texture the sky map draws from: one HiPS tile, or a survey's order-3 all-sky image. */
typealias ImageStar = HipsTexKey
