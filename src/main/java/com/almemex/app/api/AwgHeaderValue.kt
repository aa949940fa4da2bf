package com.almemex.app.api

import org.json.JSONObject

// An AmneziaWG header field as a `min` / `max` range, or a degenerate single value when `min == max`.
// Accepts both the JSON-object form (`{"min": N, "max": M}`) and a bare number (read as the degenerate
// range). Object bounds are read with [org.json.JSONObject.optLong]; a missing or non-numeric bound
// becomes -1, which fails the `min >= 0 && max >= min` check and yields null.
data class AwgHeaderValue(val min: Long, val max: Long) {
    // True when the range collapses to a single value.
    val isDegenerate: Boolean get() = min == max

    // The value to write into the `.conf` for this header: `"$min"` when degenerate, otherwise `"$min-$max"`.
    val confValue: String get() = if (isDegenerate) "$min" else "$min-$max"

    companion object {
        // Parse a bare number or a `{min, max}` object; null for any other value, or for an object whose
        // `min` is missing/negative or whose `max` is missing or below `min`.
        internal fun fromValue(v: Any?): AwgHeaderValue? {
            // A bare number skips the range check, so -3 yields (-3, -3). toLong truncates
            // fractions, so 2.9 becomes 2.
            return when (v) {
                is Number -> AwgHeaderValue(v.toLong(), v.toLong())
                is JSONObject -> {
                    val min = v.optLong("min", -1)
                    val max = v.optLong("max", -1)
                    // Example: {"min": 5, "max": 3} yields null, and {"min": 5} yields null
                    // because max defaults to -1.
                    if (min >= 0 && max >= min) AwgHeaderValue(min, max) else null
                }
                else -> null
            }
        }

        // Parse the field under `key`, or null if it is absent, JSON null, or malformed.
        fun from(json: JSONObject, key: String): AwgHeaderValue? {
            // isNull is true for both an absent key and JSON null.
            if (json.isNull(key)) return null
            return fromValue(json.opt(key))
        }
    }
}
