package com.taldarix.nightfront.remote

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Encodes a settings type [R] to JSON through its serializable wire record [W].
 */
internal class FunctionCodec<R, W>(
    private val wireSerializer: KSerializer<W>,
    private val toWire: (R) -> W,
    private val fromWire: (W) -> R,
) {
    /**
     * Uses SettingsDiffer.json so every codec encodes alike; jsonObject throws if the wire record
     * encodes to anything but a JSON object.
     */
    fun encode(settings: R): JsonObject =
        SettingsDiffer.json.encodeToJsonElement(wireSerializer, toWire(settings)).jsonObject

    fun toJsonObject(settings: R): JsonObject = encode(settings)
}
