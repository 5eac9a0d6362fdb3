/*
 * Enumerates four stretch modes; the constants carry no data or behavior.
 */
package com.taldarix.nightfront.processing

enum class StretchMode { AUTO, LINEAR, LOCKED, WINDOW }
