/*
 * Process-wide singleton, created lazily on the first getInstance call, that holds one mutable
 * listSize value starting at zero.
 */
package ak.im.sdk.manager

class ApprovalManger private constructor(){
    var listSize: Long = 0
    companion object {
        @get:JvmName("lazyInstance")
        private val instance : ApprovalManger by lazy { SingletonHolder.INSTANCE }
        fun getInstance():ApprovalManger = instance
    }
    private object SingletonHolder {
        val INSTANCE = ApprovalManger()
    }
}
