/*
 * Open RxJava observer with empty callbacks for subclasses to override as needed. onError logs
 * only the message at warning level, so no stack trace is logged.
 */
package observer

import ak.im.utils.Log
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/** An observer whose callbacks do nothing unless overridden; errors are logged. */
open class BaseObserver<T : Any> : Observer<T> {
    override fun onSubscribe(d: Disposable) {
    }

    override fun onNext(t: T) {
    }

    override fun onError(e: Throwable) {
        Log.w("BaseObserver", "error: ${e.message}")
    }

    override fun onComplete() {
    }
}
