package com.almemex.app.api

import org.json.JSONArray
import org.json.JSONObject

// Internal JSON helpers shared by the per-model mappers.

// `optString` yields the literal "null" for JSON null; map both null and empty-string to null.
internal fun JSONObject.optStringOrNull(key: String): String? =
    if (isNull(key)) null else optString(key).ifEmpty { null }

// Map every object element of a JSONArray into a list.
internal fun <T> JSONArray.mapObjects(transform: (JSONObject) -> T): List<T> {
    val list = ArrayList<T>(length())
    for (i in 0 until length()) {
        // getJSONObject throws on a non-object or null element, so one bad element fails the whole
        // list rather than being skipped.
        list.add(transform(getJSONObject(i)))
    }
    return list
}

// Read a JSON-array element, mapping JSON null and empty strings to null (`optString` would yield the
// literal "null").
internal fun JSONArray.optStringAt(i: Int): String? =
    if (isNull(i)) null else optString(i).ifEmpty { null }
