package com.almemex.app.ui

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Loads the premium summary line off the main thread and passes it to [onResult].
 */
fun MainActivity.loadPremiumLine(onResult: (String) -> Unit) {
    // Cancelled with the activity. Otherwise onResult runs back on the main thread.
    lifecycleScope.launch {
        val s = withContext(Dispatchers.IO) { premiumLine() }
        onResult(s)
    }
}
