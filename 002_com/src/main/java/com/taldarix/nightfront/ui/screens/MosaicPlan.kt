package com.taldarix.nightfront.ui.screens

import com.taldarix.nightfront.ui.ListingBuilder

/** Listing targets together with their captions. */
private class MosaicPlan(val targets: List<ListingBuilder>, val captions: Map<String, String>)
