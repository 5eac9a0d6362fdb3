/*
 * Names six groups as plain enum constants with no fields or behavior.
 */
package com.taldarix.nightfront.processing

enum class HeaderGroup {
    HEADER, EGAIN, FILENAME, ANNOTATION, RIG_DEFAULT, SUB_NAMES
}
