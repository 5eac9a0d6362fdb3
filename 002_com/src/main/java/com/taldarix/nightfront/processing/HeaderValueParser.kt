/*
 * Removes enclosing single quotes, turns doubled quotes into one and trims trailing blanks inside.
 */
package com.taldarix.nightfront.processing

object HeaderValueParser {
    fun unquote(value: String): String {
        val trimmed = value.trim()
        if (trimmed.length >= 2 && trimmed.first() == '\'' && trimmed.last() == '\'') {
            return trimmed.substring(1, trimmed.length - 1).replace("''", "'").trimEnd()
        }
        return trimmed
    }
}
