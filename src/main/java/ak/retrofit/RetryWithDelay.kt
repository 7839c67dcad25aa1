/*
 * Turns each upstream error into one of two things for retryWhen: a timer, after which the stream
 * is resubscribed, or the error itself once the retries are spent.
 */
package ak.retrofit

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function
import java.util.concurrent.TimeUnit

/** For retryWhen: retries up to maxRetries times, delayMillis apart, then passes the error on. */
class RetryWithDelay(private val maxRetries: Int, private val delayMillis: Long) :
    Function<Observable<out Throwable>, ObservableSource<*>> {
    /**
     * The count lives on the instance and is never reset, so every stream using this instance
     * shares it. With maxRetries 2, errors one and two each wait delayMillis, and the third is
     * passed on.
     */
    private var retries = 0

    override fun apply(errors: Observable<out Throwable>): ObservableSource<*> =
        errors.flatMap { error ->
            if (++retries <= maxRetries) Observable.timer(delayMillis, TimeUnit.MILLISECONDS)
            else Observable.error<Any>(error)
        }
}
