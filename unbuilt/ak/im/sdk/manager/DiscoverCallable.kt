/*
 * Wraps the five arguments of one AKCDiscoverManager.runDiscover call as a ForwardCallback, so
 * invoke runs it later with the same shared references.
 */
package ak.im.sdk.manager

import callback.ForwardCallback
import callback.ResultCallback
import kotlin.jvm.internal.Ref

class DiscoverCallable(
    @JvmField val resultRef: Ref.ObjectRef<Any>,
    @JvmField val callback: ResultCallback,
    @JvmField val countRef: Ref.IntRef,
    @JvmField val key: String,
    @JvmField val flagRef: Ref.BooleanRef
) : ForwardCallback {
    override fun invoke() = AKCDiscoverManager.runDiscover(resultRef, callback, countRef, key, flagRef)
}
