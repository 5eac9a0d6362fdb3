/*
 * Names the three plan kinds that each PlanPoint carries.
 */
package com.taldarix.nightfront.ui.components

internal enum class PlanKind { GaFront, Manual, Generated }
