package com.taldarix.nightfront.skymap

/** The sky map's names for a catalog object placed on the screen and the tap test over those places. */
typealias CelestialBody = PlacedObject
typealias SkyHitTester = HitTester
