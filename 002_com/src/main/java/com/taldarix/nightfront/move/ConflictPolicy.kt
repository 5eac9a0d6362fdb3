/*
 * Declares five policy constants, which carry no data or behaviour of their own.
 */
package com.taldarix.nightfront.move

public enum class ConflictPolicy { CARRY, REMAP, ASK, NEVER, SECRET }
