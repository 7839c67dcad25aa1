/*
 * Reads go straight to one private SharedPreferences file. Writes use apply, which changes the
 * in-memory values at once and writes them to disk later.
 */
package ak.db

import ak.im.AkeyChatService
import android.content.Context
import android.content.SharedPreferences

/** The app's key-value store, kept in SharedPreferences. */
class KeyValueDb private constructor(private val prefs: SharedPreferences) {

    fun getString(key: String, defaultValue: String): String = prefs.getString(key, defaultValue) ?: defaultValue

    fun putString(key: String, value: String?) {
        prefs.edit().putString(key, value).apply()
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)

    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }

    companion object {
        /**
         * Each call makes a new wrapper over the same preferences file, and it throws until
         * AkeyChatService.init has run.
         */
        @JvmStatic
        fun KV(): KeyValueDb =
            KeyValueDb(AkeyChatService.get().getSharedPreferences("key_value_db", Context.MODE_PRIVATE))
    }
}
