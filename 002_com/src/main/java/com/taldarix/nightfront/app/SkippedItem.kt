/*
 * Records why an item was skipped, with its name when known.
 */
package com.taldarix.nightfront.app

public class SkippedItem(
    public val reason: String,
    public val name: String?,
)
