package com.taldarix.nightfront.skymap

/** The frame seed's name for the survey band the sky map shows a framed object in: [SkySurvey]. */
typealias ViewBand = SkySurvey
