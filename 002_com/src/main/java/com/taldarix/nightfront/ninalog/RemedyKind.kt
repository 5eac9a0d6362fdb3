/*
 * Enum with two remedy categories and no behaviour of its own.
 */
package com.taldarix.nightfront.ninalog

enum class RemedyKind { ROTATOR_LONG_WAY, FAILED_SOLVE_LOOP }
