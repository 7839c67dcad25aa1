/*
 * Reads the app's display locale from the context's resource configuration on each access, so it
 * follows configuration changes; getInstance makes a new manager on every call.
 */
package ak.im.utils

import ak.im.AkeyChatService
import android.content.Context
import androidx.core.os.ConfigurationCompat
import java.util.Locale

/** The locale the app shows its strings in. */
class LocaleManager private constructor(private val context: Context) {
    /**
     * The configuration's first locale, or the JVM default when the list has none.
     */
    val currentLocale: Locale
        get() = ConfigurationCompat.getLocales(context.resources.configuration)[0] ?: Locale.getDefault()

    companion object {
        /** Without a context, the app's own is used. */
        @JvmStatic
        fun getInstance(context: Context?): LocaleManager = LocaleManager(context ?: AkeyChatService.get())
    }
}
