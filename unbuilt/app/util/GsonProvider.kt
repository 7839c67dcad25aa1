/*
 * Offers two Gson sources. akGson builds a new instance on every call, with a fixed date pattern,
 * lenient parsing and custom deserializers for WorkflowData and RedPacketData. defaultInstance is
 * one plain Gson, created under a lock on first access and shared afterward.
 */
package app.util

import ak.im.module.WorkflowData
import ak.im.module.WorkflowDeserializer
import ak.im.modules.redpacket.TransDeserializer
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import kotlin.LazyThreadSafetyMode
import y.RedPacketData

class GsonProvider {
    companion object{
        private val gsonLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            Gson()
        }

        @JvmStatic
        fun akGson(): Gson {
            return GsonBuilder()
                    .setDateFormat("yyyy-MM-dd HH:mm:ss")
                    .setLenient()
                    .registerTypeAdapter(
                            WorkflowData::class.java,
                            WorkflowDeserializer()
                    ).registerTypeAdapter(RedPacketData::class.java, TransDeserializer())
                    .create()
        }

        @JvmStatic
        val defaultInstance: Gson
            get() = gsonLazy.value
    }

}
