/*
 * Turns the saved language preference into an AndroidX per-app locale list and applies it to the
 * whole application.
 */
package com.almemex.app

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.almemex.app.storage.AppPrefs

/** EN / RU UI language switcher via AndroidX per-app locales. */
object LocaleHelper {
    fun applyFromPrefs(prefs: AppPrefs) {
        AppCompatDelegate.setApplicationLocales(toLocaleList(prefs.language()))
    }

    fun toLocaleList(languageTag: String): LocaleListCompat {
        // Any tag other than "en" or "ru" yields an empty list, which makes the app follow the
        // system locale.
        return when (languageTag) {
            "en" -> LocaleListCompat.forLanguageTags("en-US")
            "ru" -> LocaleListCompat.forLanguageTags("ru-RU")
            else -> LocaleListCompat.getEmptyLocaleList()
        }
    }
}
