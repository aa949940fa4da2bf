/*
 * Lets mapObjects turn each member JSON object into a Member via Member.from.
 */
package com.almemex.app.api

import org.json.JSONObject

internal object MemberFromJson : (JSONObject) -> Member {
    override fun invoke(json: JSONObject): Member = Member.from(json)
}
