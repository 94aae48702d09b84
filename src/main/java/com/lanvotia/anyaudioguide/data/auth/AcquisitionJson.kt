/*
 * Parses a JSON object body, puts the three acquisition fields from the triple over any keys of
 * the same name, and encodes it again. With no triple the body comes back untouched, without being
 * parsed.
 */
package com.lanvotia.anyaudioguide.data.auth

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/** Merges acquisition fields into a JSON object body. */
object AcquisitionJson {
    private val json = Json { encodeDefaults = true }

    fun merge(base: String, acquisition: AcquisitionTriple?): String {
        if (acquisition == null) return base
        // The base must be valid JSON and an object, since parseToJsonElement and jsonObject throw
        // otherwise.
        val obj = json.parseToJsonElement(base).jsonObject.toMutableMap()
        obj["acquisition_source"] = JsonPrimitive(acquisition.source)
        obj["acquisition_medium"] = JsonPrimitive(acquisition.medium)
        obj["acquisition_campaign"] = JsonPrimitive(acquisition.campaign)
        return json.encodeToString(JsonObject.serializer(), JsonObject(obj))
    }
}
