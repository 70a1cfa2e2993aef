package com.torvodor.portal

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object AppLocale {
    private const val PREFS_NAME = "torvodor_locale_prefs"
    private const val KEY_LOCALE  = "app_locale"

    /** Persist the chosen locale. Anything not starting with "en" is stored as "bn". */
    fun setLocale(context: Context, rawLocale: String?) {
        val lang = when {
            // Only a value beginning with "en" in any case is kept as "en", so "en-US" and "EN"
            // give "en". Null, empty and every other value are stored as "bn".
            rawLocale?.lowercase()?.startsWith("en") == true -> "en"
            else -> "bn"
        }
        context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_LOCALE, lang).apply()
    }

    fun getLocale(context: Context): String =
        context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_LOCALE, "bn") ?: "bn"

    fun isBn(context: Context): Boolean = getLocale(context) == "bn"

    /** Pick string by current locale at runtime. */
    fun t(context: Context, bn: String, en: String): String =
        if (isBn(context)) bn else en

    /**
     * Wrap a Context so all resource lookups resolve in the user's
     * chosen locale.
     */
    fun wrap(base: Context): Context {
        val locale = Locale(getLocale(base))
        // This changes the process-wide default locale as well as the returned context, so later
        // number and date formatting everywhere follows the stored choice.
        Locale.setDefault(locale)
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        return base.createConfigurationContext(config)
    }
}
