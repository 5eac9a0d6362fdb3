package com.taldarix.nightfront.processing

/**
 * Whether a scan read everything it tried: [ALL_OK] means every source was read, [PARTIAL] means
 * only some sources scanned cleanly, and [ALL_FAILED] means nothing could be read.
 */
enum class ScanOutcome { ALL_OK, PARTIAL, ALL_FAILED }
