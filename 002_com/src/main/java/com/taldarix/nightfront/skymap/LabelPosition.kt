package com.taldarix.nightfront.skymap

/** A constellation label's place on the sky: the [Label] that 001_com's label builder made. */
typealias LabelPosition = Label
