/*
 * Declares five plain enum constants with no fields or behavior.
 */
package com.taldarix.nightfront.scheduling

public enum class DemandKind {
   NONE,
   ALTITUDE,
   MOON,
   ALTITUDE_AND_MOON,
   NO_DEMAND;
}
