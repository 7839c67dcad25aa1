// Temporary: the part of unbuilt/ak/im/uitls/AKCCheckPoint.kt that HandleNotificationImpl calls,
// until the check points and telemetry work joins that file, which then replaces this one. Until
// then each log goes to the app's log.
package ak.im.uitls

import ak.im.utils.Log
import com.alibaba.fastjson.JSON

object AKCCheckPoint {
    enum class AKCSLSLogTopic(val value: Int) {
        AKCSLSLogTopic_FRIENDSHIP(13)
    }

    @JvmStatic
    fun aliyunLog(info: Map<String, String>, topic: Int) {
        Log.i("AliyunLog", "aliyunLog is " + topic + "---" + JSON.toJSONString(info))
    }
}
