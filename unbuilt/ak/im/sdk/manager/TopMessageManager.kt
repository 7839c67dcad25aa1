/*
 * Keeps one UnconfirmedTopMessageProvider per conversation partner in a concurrent map and routes
 * add, confirm, fetch-last and remove calls to it on background threads. Each operation resolves
 * its provider through getProvider. getProvider creates a provider lazily, but only when
 * SessionManager has a session for that id; otherwise the operation does nothing or reports an
 * error. add and remove are fire-and-forget. confirm and last return Observables that emit a
 * single value or an AKStrException.
 */
package ak.im.sdk.manager

import ak.im.module.AKStrException
import ak.im.module.ChatMessage
import ak.im.utils.Log
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.doAsync
import java.util.concurrent.ConcurrentHashMap

object TopMessageManager {

    /**
     * 对方，所有未确认的消息
     */
    val providers : ConcurrentHashMap<String, UnconfirmedTopMessageProvider> =
            ConcurrentHashMap()

    fun add(m: ChatMessage) {
        doAsync {
            addMessage(m, this)
        }
    }

    private fun addMessage(m: ChatMessage, context: AnkoAsyncContext<TopMessageManager>) {
        // Messages are routed by their with field; a message with no session behind it is dropped
        // without an error.
        val with = m.with
        val provider = getProvider(with)
        provider?.add(m)
    }

    fun confirm(with: String, seqNos: List<Long>): Observable<String> =
            Observable.create {
                confirmAsync(with, seqNos, it)
            }

    fun last(with: String, fromServer: Boolean): Observable<ChatMessage> =
            Observable.create {
                lastAsync(with, fromServer, it)
            }

    private fun getProvider(
            s: String
    ): UnconfirmedTopMessageProvider? {
        Log.i("TOP MESSAGE", "getProvider:$s")
        val p = providers[s]
        // A cached provider is returned without checking the session again.
        return if (p != null) {
            p
        } else {
            val session = SessionManager.getInstance().getAKSession(s)

            if (session == null) {
                Log.w("TOP MESSAGE", "session is null")
                null
            } else {
                val provider =
                        UnconfirmedTopMessageProvider(s)

                // If two threads race, putIfAbsent keeps the first stored provider. It returns
                // that existing provider, or null when this one was stored, in which case this one
                // is returned.
                providers.putIfAbsent(s, provider) ?: provider
            }
        }
    }

    private fun confirmAsync(
            with: String,
            seqNos: List<Long>,
            emitter: ObservableEmitter<String>
    ) {
            doAsync {
                doConfirm(
                        with,
                        seqNos,
                        emitter,
                        this
                )
            }
    }

    private fun doConfirm(with: String,
                          seqNos: List<Long>,
                          emitter: ObservableEmitter<String>,
                          context: AnkoAsyncContext<TopMessageManager>
    ) {
        val provider = getProvider(with)

        // A missing session and a false result from provider.confirm end in the same error, so
        // subscribers cannot tell them apart.
        if (provider != null && provider.confirm(seqNos)) {
            emitter.onNext("success")
            emitter.onComplete()
        } else {
            emitter.onError(AKStrException("other exception"))
        }
    }

    private fun lastAsync(with: String,
                          fromServer : Boolean,
                          emitter: ObservableEmitter<ChatMessage>
    ) {
        doAsync {
            fetchLast(with,
                    fromServer,
                    emitter,
                    this
            )
        }
    }

    private fun fetchLast(
            with: String,
            fromServer: Boolean,
            emitter: ObservableEmitter<ChatMessage>,
            context: AnkoAsyncContext<TopMessageManager>
    ) {
        val provider = getProvider(with)
        // fromServer is passed to the provider unchanged; a null result, whether from the provider
        // or from a missing session, becomes an error.
        val m = provider?.last(fromServer)

        if (m != null) {
            emitter.onNext(m)
            emitter.onComplete()
        } else {
            emitter.onError(AKStrException("other exception"))
        }
    }

    fun remove(with: String, seqNos : List<Long>) {
        doAsync {
            removeMessages(
                    with,
                    seqNos,
                    this
            )
        }
    }

    private fun removeMessages(with: String,
                               seqNos: List<Long>,
                               anko: AnkoAsyncContext<TopMessageManager>) {
        val provider = getProvider(with)
        provider?.remove(seqNos)
    }

}
