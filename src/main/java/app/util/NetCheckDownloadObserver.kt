/*
 * Observes a download: errors are only logged. On each emitted value it logs whether file exists
 * and saves resultRef's current string into AppConfigManager as the net-check HTML. The emitted
 * value itself is ignored.
 */
package app.util

import ak.im.sdk.manager.AppConfigManager
import ak.im.utils.Log
import observer.BaseObserver
import java.io.File
import kotlin.jvm.internal.Ref

class NetCheckDownloadObserver(private val file: File, private val resultRef:Ref.ObjectRef<String>) :BaseObserver<Any>(){
    override fun onError(e: Throwable) {
        Log.e("AKCAppConfiguration","download netCheckUrl failed,reason is ${e.message}")
    }

    override fun onNext(value: Any) {
        Log.i("AKCAppConfiguration","download result is ${file.exists()}")
        AppConfigManager.getInstance().setNetCheckHtml(resultRef.element)
    }
}
