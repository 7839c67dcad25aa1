/*
 * Routes top-message queue operations to one AKCUnConfirmedTopMessageProvider per conversation id,
 * kept in a concurrent map and created on first use only when SessionManager knows that
 * conversation. add and remove run on a background thread and return nothing. confirm and last
 * wrap the provider call in an Observable whose value or error is emitted from that background
 * thread. With no session for the id, add and remove do nothing, while confirm and last emit an
 * AKStrException.
 */
package ak.im.sdk.manager

import ak.im.module.AKStrException
import ak.im.module.ChatMessage
import ak.im.utils.Log
import io.reactivex.Observable
import org.jetbrains.anko.doAsync
import java.util.concurrent.ConcurrentHashMap

/**
 * use for 顶部消息队列管理类   对外 统一提供添加,确认已送达,删除等操作
 */
object AKCUnConfirmedTopMessageManager {
    val providers: ConcurrentHashMap<String,AKCUnConfirmedTopMessageProvider> = ConcurrentHashMap<String, AKCUnConfirmedTopMessageProvider>()

    /**
     * 添加消息
     * add message
     * @param[m] message
     */
    fun add(m:ChatMessage) {
        doAsync { getProvider(m.getWith())?.add(m) }
    }

    /**
     * 确认已送达
     * confirm received
     * @param[with] 会话id
     * @param[seqNos] 发起方消息序列号
     */
    fun confirm(with: String, seqNos: List<Long>): Observable<String> {
        // Emits "success" and completes when the provider confirms the seqNos; a false result and
        // a missing provider both surface as the same AKStrException.
        return Observable.create { emitter ->
            doAsync {
                    getProvider(with)?.run {
                        if (confirm(seqNos)) {
                            emitter.onNext("success")
                            emitter.onComplete()
                        } else {
                            emitter.onError(AKStrException("other exception"))
                        }
                    } ?: emitter.onError(AKStrException("other exception"))
                }
        }
    }

    /**
     * 删除
     */
    fun remove(with: String, seqNos: List<Long>) {
        doAsync {  getProvider(with)?.remove(seqNos) }
    }
    /**
     * 获取队列中最新消息
     * @param[isForGroup] 是否为群
     * @param[with] 会话id
     */
    fun last(with: String, isForGroup: Boolean): Observable<ChatMessage> {
        return Observable.create { emitter ->
            doAsync {
                    getProvider(with)?.run {
                        val message= last(isForGroup)
                        if (message != null) {
                            emitter.onNext(message)
                            emitter.onComplete()
                        } else {
                            emitter.onError(AKStrException("other exception"))
                        }
                    } ?: emitter.onError(AKStrException("other exception"))
                }
        }
    }

    private fun getProvider(with:String):AKCUnConfirmedTopMessageProvider?{
        Log.i("TOP MESSAGE", "getProvider:$with")
        // 会话内存中不存在, 创建一个新的provider
        val p=providers[with]?:let {
            //p不存在
           val session= SessionManager.getInstance().getAKSession(with)
            if(session==null) {
                Log.w("TOP MESSAGE","session is null")
                return null
            }else{
                val provider=AKCUnConfirmedTopMessageProvider(with)
                // putIfAbsent returns the provider another thread stored first, or null, so the
                // elvis falls back to the new instance and all callers share one provider per id.
                providers.putIfAbsent(with,provider)?:provider
            }
        }
        return p
    }

}
