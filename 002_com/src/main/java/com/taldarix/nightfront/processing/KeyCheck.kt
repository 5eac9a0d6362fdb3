package com.taldarix.nightfront.processing

/**
 * Per-key outcome of comparing a light value with a master value.
 */
public sealed class KeyCheck {
    /** Both values are absent, or both are present and equal. */
    public data object Match : KeyCheck()

    /**
     * Both sides have a value for the key but the values differ.
     * `lightValue` and `masterValue` carry the string forms of the
     * two values.
     */
    public data class Mismatch(
        val key: String,
        val lightValue: String,
        val masterValue: String,
    ) : KeyCheck()

    /**
     * One side returned `null` for the key; `silentSide` names that
     * side ("light" or "master").
     */
    public data class Unknown(
        val key: String,
        val silentSide: String,
    ) : KeyCheck()
}
