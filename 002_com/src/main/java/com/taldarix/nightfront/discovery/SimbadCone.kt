/*
 * Holds a list of catalog stars alongside a list of known variables.
 */
package com.taldarix.nightfront.discovery

data class SimbadCone(val stars: List<CatalogStar>, val variables: List<KnownVariable>)
