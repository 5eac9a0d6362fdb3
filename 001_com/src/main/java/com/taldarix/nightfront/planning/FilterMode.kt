/*
 * The modes a CandidateGroup records as the one it was selected under.
 */
package com.taldarix.nightfront.planning

enum class FilterMode { NO_FILTERS, NO_DEMAND }
