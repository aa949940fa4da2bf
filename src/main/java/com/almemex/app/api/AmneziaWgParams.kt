/*
 * Turns an AmneziaWG settings block from JSON into a typed AmneziaWgParams value. The four header
 * values H1 to H4 are required and are parsed first through AwgHeaderValue. The other settings are
 * read only after all four succeed, and the S3, S4, I1 to I5, header key, padding and trailer
 * fields may be null.
 */
package com.almemex.app.api

import org.json.JSONObject

/**
 * Nullable members stay null when their JSON key is absent or explicitly null.
 */
data class AmneziaWgParams(
    val jc: Int,
    val jmin: Int,
    val jmax: Int,
    val s1: Long,
    val s2: Long,
    val s3: Long?,
    val s4: Long?,
    val h1: AwgHeaderValue,
    val h2: AwgHeaderValue,
    val h3: AwgHeaderValue,
    val h4: AwgHeaderValue,
    val i1: String?,
    val i2: String?,
    val i3: String?,
    val i4: String?,
    val i5: String?,
    val headerProtectionKey: String?,
    val contentPaddingAddition: AwgHeaderValue?,
    val randomTrailers: Boolean?,
) {
    companion object {
        /**
         * Разбирает параметры AmneziaWG. Возвращает null, если блок пустой или
         * H1..H4 не разобраны.
         */
        fun from(json: JSONObject): AmneziaWgParams? {
            if (json.length() == 0) return null
            val h1 = AwgHeaderValue.from(json, "H1") ?: return null
            val h2 = AwgHeaderValue.from(json, "H2") ?: return null
            val h3 = AwgHeaderValue.from(json, "H3") ?: return null
            val h4 = AwgHeaderValue.from(json, "H4") ?: return null
            // Jc, Jmin, Jmax, S1 and S2 go through optInt or optLong, so a missing or non-numeric
            // value becomes 0 rather than null. Only the fields guarded by isNull keep absent
            // apart from zero. For example, a block without S1 or S3 gives s1 = 0 but s3 = null.
            return AmneziaWgParams(
                jc = json.optInt("Jc"),
                jmin = json.optInt("Jmin"),
                jmax = json.optInt("Jmax"),
                s1 = json.optLong("S1"),
                s2 = json.optLong("S2"),
                s3 = if (json.isNull("S3")) null else json.optLong("S3"),
                s4 = if (json.isNull("S4")) null else json.optLong("S4"),
                h1 = h1,
                h2 = h2,
                h3 = h3,
                h4 = h4,
                i1 = json.optStringOrNull("I1"),
                i2 = json.optStringOrNull("I2"),
                i3 = json.optStringOrNull("I3"),
                i4 = json.optStringOrNull("I4"),
                i5 = json.optStringOrNull("I5"),
                headerProtectionKey = json.optStringOrNull("HeaderProtectionKey"),
                contentPaddingAddition = if (json.isNull("ContentPaddingAddition")) null
                    else AwgHeaderValue.fromValue(json.opt("ContentPaddingAddition")),
                randomTrailers = if (json.isNull("RandomTrailers")) null else json.optBoolean("RandomTrailers"),
            )
        }
    }
}
