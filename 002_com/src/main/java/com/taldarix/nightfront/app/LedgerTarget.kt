/*
 * Target identified by normalized name, with optional id and schedulable flag.
 */
package com.taldarix.nightfront.app

public data class LedgerTarget(
    public val normalizedName: String,
    public val targetId: String? = null,
    public val schedulable: Boolean = true,
)
