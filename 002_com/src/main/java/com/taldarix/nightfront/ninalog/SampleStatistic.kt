package com.taldarix.nightfront.ninalog

/** The statistic used to summarise samples. */
enum class SampleStatistic { MEDIAN, P75, MEAN }
