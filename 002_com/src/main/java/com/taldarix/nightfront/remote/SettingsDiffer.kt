/*
 * Compares JSON trees in two ways. diff walks an expected and a received object in parallel and
 * records each leaf path where they disagree. checkAgainst walks one object against a
 * serialization descriptor, collecting descriptor fields absent from the JSON and JSON keys the
 * descriptor lacks. Both build dotted paths through joinPath, with array indices and map keys in
 * brackets, and append to lists passed down the recursion.
 */
package com.taldarix.nightfront.remote

import kotlinx.serialization.descriptors.PolymorphicKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal object SettingsDiffer {
    /**
     * Every leaf path where the two JSON trees differ. Objects are compared over the union of
     * their keys, arrays of equal size element by element.
     */
    fun diff(wire: JsonObject, echo: JsonObject): List<EchoMismatch> {
        val out = ArrayList<EchoMismatch>()
        diffInto(out, "", wire, echo)
        return out
    }

    private fun diffInto(
        out: MutableList<EchoMismatch>,
        path: String,
        wantElement: JsonElement?,
        gotElement: JsonElement?,
    ) {
        when {
            wantElement is JsonObject && gotElement is JsonObject -> {
                // The key sets are joined as a set union, so a shared key is visited once; a key
                // on one side only yields null on the other and reaches the inequality branch. For
                // example, {a:1} against {} reports path "a" with got null.
                for (key in wantElement.keys + gotElement.keys) {
                    diffInto(out, joinPath(path, key), wantElement[key], gotElement[key])
                }
            }
            // Arrays of different sizes are not walked; they fall through to one mismatch at the
            // array path holding both whole arrays.
            wantElement is JsonArray && gotElement is JsonArray && wantElement.size == gotElement.size -> {
                for (i in wantElement.indices) {
                    diffInto(out, "$path[$i]", wantElement[i], gotElement[i])
                }
            }
            // This branch also catches shape changes, such as an object against a primitive. Equal
            // leaves add nothing, and a root-level mismatch has the empty path.
            wantElement != gotElement -> out += EchoMismatch(path, wantElement, gotElement)
        }
    }

    /**
     * Walks [wire] against [descriptor], resolving subtypes by their `type` key through
     * [wirePoly]. Descriptor fields absent from the JSON are reported as missing; JSON keys the
     * descriptor does not know, and `type` values [wirePoly] cannot resolve, as unused.
     */
    fun checkAgainst(
        descriptor: SerialDescriptor,
        wire: JsonObject,
        wirePoly: (SerialDescriptor, String) -> SerialDescriptor?,
    ): SchemaMismatch {
        val missing = ArrayList<String>()
        val unused = ArrayList<String>()
        checkInto(descriptor, wire, "", missing, unused, wirePoly)
        return SchemaMismatch(missing, unused)
    }

    private fun checkInto(
        descriptor: SerialDescriptor,
        element: JsonElement?,
        path: String,
        missing: MutableList<String>,
        unused: MutableList<String>,
        wirePoly: (SerialDescriptor, String) -> SerialDescriptor?,
    ) {
        when {
            descriptor.kind == StructureKind.CLASS && element is JsonObject -> {
                // A key holding JSON null is still present, so it is not reported as missing.
                val names = (0 until descriptor.elementsCount).map { descriptor.getElementName(it) }
                names.forEachIndexed { i, name ->
                    val childElement: JsonElement? = element[name]
                    if (childElement == null) {
                        missing += joinPath(path, name)
                    } else {
                        checkInto(descriptor.getElementDescriptor(i), childElement, joinPath(path, name), missing, unused, wirePoly)
                    }
                }
                // Keys the descriptor does not name are reported, e.g. "gain" inside "flat" gives
                // "flat.gain".
                element.keys.forEach { key ->
                    if (key !in names) unused += joinPath(path, key)
                }
            }
            descriptor.kind == StructureKind.LIST && element is JsonArray -> {
                for ((i, entry) in element.withIndex()) {
                    // For a list descriptor, element 0 is the item type, and every entry is
                    // checked against it.
                    checkInto(descriptor.getElementDescriptor(0), entry, "$path[$i]", missing, unused, wirePoly)
                }
            }
            descriptor.kind == StructureKind.MAP && element is JsonObject -> {
                // JSON object <-> String-keyed map: dynamic keys, all values checked.
                for ((key, entry) in element) {
                    // For a map descriptor, element 1 is the value type; the keys themselves are
                    // not checked.
                    checkInto(descriptor.getElementDescriptor(1), entry, "$path[$key]", missing, unused, wirePoly)
                }
            }
            descriptor.kind is PolymorphicKind && element is JsonObject -> {
                // A missing or non-primitive "type" gives a null tag and is reported as missing.
                val tag: String? = (element["type"] as? JsonPrimitive)?.content
                if (tag == null) {
                    missing += joinPath(path, "type")
                    // Without a tag no subtype is known, so the object's other fields are skipped.
                    return
                }
                val subtype: SerialDescriptor? = wirePoly(descriptor, tag)
                if (subtype == null) {
                    // The tag goes into the path, e.g. "frames.type=foo", and the fields are left
                    // unchecked.
                    unused += joinPath(path, "type=$tag")
                    return
                }
                val names = (0 until subtype.elementsCount).map { subtype.getElementName(it) }
                names.forEachIndexed { i, name ->
                    val childElement: JsonElement? = element[name]
                    if (childElement == null) {
                        missing += joinPath(path, name)
                    } else {
                        checkInto(subtype.getElementDescriptor(i), childElement, joinPath(path, name), missing, unused, wirePoly)
                    }
                }
                element.keys.forEach { key ->
                    if (key != "type" && key !in names) unused += joinPath(path, key)
                }
            }
            else -> Unit
        }
    }

    /**
     * For example, joinPath("", "a") gives "a" and joinPath("a", "b") gives "a.b".
     */
    private fun joinPath(path: String, name: String): String = if (path.isEmpty()) name else "$path.$name"

    /**
     * encodeDefaults and explicitNulls make encoded objects list every field, so diff and
     * checkAgainst see defaults and nulls; ignoreUnknownKeys = false makes decoding reject
     * unexpected keys.
     */
    val json = Json {
        encodeDefaults = true
        explicitNulls = true
        ignoreUnknownKeys = false
    }
}
