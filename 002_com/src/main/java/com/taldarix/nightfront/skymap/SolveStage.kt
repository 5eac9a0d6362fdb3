package com.taldarix.nightfront.skymap

/**
 * The stage a placement came from; anything else counts as OTHER.
 */
enum class SolveStage { SOLVED, HEADER, HAND, OTHER }
