/*
 * Two ordering choices: by filter or by observation time.
 */
package com.taldarix.nightfront.processing

enum class SortMode {
    FILTER,
    TIME,
}
