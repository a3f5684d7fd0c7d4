package dev.gna.wbpanel

import android.content.Context
import android.content.res.Configuration
import androidx.annotation.StringRes
import java.util.Locale

/** Loads a localized string across all supported languages at once. */
object Texts {
    /**
     * init must run before get or all, or access throws.
     */
    private lateinit var app: Context

    /** Supported language codes. */
    private val LANGUAGES = listOf("en", "es")

    fun init(ctx: Context) {
        // Holding the application context avoids keeping an Activity alive.
        app = ctx.applicationContext
    }

    /** Resolves a string for the device's current language. */
    fun get(@StringRes id: Int, vararg args: Any): String = app.getString(id, *args)

    /** Resolves a string id in every supported language. The trick: create a derived
     *  Configuration for each Locale and ask the base Context to wrap it. */
    fun all(@StringRes id: Int): List<String> = LANGUAGES.map { lang ->
        val conf = Configuration(app.resources.configuration)
        // Changes only the copy, so the app's own locale stays untouched.
        conf.setLocale(Locale(lang))
        app.createConfigurationContext(conf).getString(id)
    }
}
