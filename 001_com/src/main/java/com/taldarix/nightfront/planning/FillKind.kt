/*
 * The two kinds a TargetPlan records in its kind field.
 */
package com.taldarix.nightfront.planning

enum class FillKind { STRUCTURAL, UNDERLOADED }
