package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.model.ImagingOptics

/** An open config as the gallery lists it: its imaging system's id, its label and its optics. */
data class SystemSummary(val id: String, val label: String, val equipment: ImagingOptics?)
