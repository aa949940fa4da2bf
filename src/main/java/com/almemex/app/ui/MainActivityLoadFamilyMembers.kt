package com.almemex.app.ui

import androidx.lifecycle.lifecycleScope
import com.almemex.app.api.Member
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Loads the family members off the main thread and passes them to [onResult].
 */
internal fun MainActivity.loadFamilyMembers(onResult: (List<Member>) -> Unit) {
    // Tied to the activity's lifecycle: if the activity is destroyed first, onResult is never
    // called.
    lifecycleScope.launch {
        val list = withContext(Dispatchers.IO) { loadMembers() }
        onResult(list)
    }
}
