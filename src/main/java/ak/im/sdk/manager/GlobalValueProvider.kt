/*
 * Keeps a process-wide map from a user ID to a forward-tip resource ID, reached only through the
 * static setter and getter on one lazily created instance.
 */
package ak.im.sdk.manager

import ak.im.utils.Log
import androidx.annotation.NonNull
import androidx.annotation.Nullable

class GlobalValueProvider private constructor() {
	private val forwardTips: MutableMap<String, Int> = mutableMapOf()

	private object InstanceHolder {
		val INSTANCE = GlobalValueProvider()
	}

	companion object {
		private val instanceLazy: Lazy<GlobalValueProvider> = lazy { InstanceHolder.INSTANCE }
		val instance: GlobalValueProvider
			get() = instanceLazy.value

		@JvmStatic
		fun setForwardTip(@NonNull uID: String, @NonNull tipResID: Int) {
			if (uID.isEmpty()) {
				Log.e("GlobalValueProvider", "uID is empty or null ")
				return
			}
			instance.forwardTips[uID] = tipResID
		}

		@JvmStatic
		@Nullable
		fun getForwardTip(@NonNull uID: String): Int? {
			if (uID.isEmpty()) {
				Log.e("GlobalValueProvider", "uID is empty or null ")
				return -1
			}
			return instance.forwardTips[uID]
		}
	}
}
