package com.almemex.app.ui

import android.content.Context

/** Locally kept family-member snapshots, one SharedPreferences entry per member id. */
object MemberSnapshotStore {
    private const val PREFS = "atm_member_snapshots"

    fun remove(context: Context, memberId: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(memberId).apply()
    }
}
