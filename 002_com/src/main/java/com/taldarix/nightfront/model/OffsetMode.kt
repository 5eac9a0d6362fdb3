/*
 * Declares the three offset modes that a value of this type can take.
 */
package com.taldarix.nightfront.model

enum class OffsetMode { NONE, OFF_CENTER, OFF_FRAME }
