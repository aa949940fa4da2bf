/*
 * Function object passing each invite JSON object to Invite.from, for mapObjects.
 */
package com.almemex.app.api

import org.json.JSONObject

internal object InviteFromJson : (JSONObject) -> Invite {
    override fun invoke(json: JSONObject): Invite = Invite.from(json)
}
