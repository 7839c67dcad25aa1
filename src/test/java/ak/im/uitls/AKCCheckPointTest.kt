/*
 * Tests AKCCheckPoint's timed actions, custom info, download and upload error records, and its
 * queue of log entries. Entries wait for access credentials and are then sent through clients kept
 * per endpoint. Log work runs on AKCCheckPoint.worker, so tests call drain before checking
 * results. Every test starts with empty access, no clients and an empty pending queue. The token
 * tests fetch access over HTTPS, and the endpoint in each client key follows the discovered server
 * location.
 */
package ak.im.uitls

import ak.application.AKApplication
import ak.db.KeyValueDb
import ak.im.module.AKCDiscoverInstance
import ak.im.sdk.manager.AKCDiscoverManager
import ak.im.sdk.manager.AppConfigManager
import ak.im.uitls.AKCCheckPoint.AKCSLSLogTopic
import com.alibaba.fastjson.JSONObject
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.https.HttpsStandIn
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AKCCheckPointTest {
    /**
     * An expiration one day after the test starts (86,400,000 ms), so access built by access
     * counts as unexpired.
     */
    private val far = System.currentTimeMillis() + 86_400_000L

    private fun drain() {
        // Two rounds: the first waits for work already queued on the worker, and the second waits
        // for work those tasks queued behind it.
        repeat(2) {
            val done = CountDownLatch(1)
            AKCCheckPoint.worker.addHandler { done.countDown() }
            assertTrue(done.await(10, TimeUnit.SECONDS))
        }
    }

    /**
     * Access JSON with the far expiration, a fixed endpoint and the given securityToken; some
     * tests remove the token to make the access incomplete.
     */
    private fun access(token: String) = JsonParser.parseString(
        "{\"expiration\":$far,\"endpoint\":\"log.example\",\"accessKeyId\":\"id\",\"accessKeySecret\":\"secret\",\"securityToken\":\"$token\"}"
    ).asJsonObject

    @Before
    fun reset() {
        AKCCheckPoint.aliyunAccess = JsonObject()
        AKCCheckPoint.clients.clear()
        AKCCheckPoint.aliyunLogs.clear()
    }

    @Test
    fun timedActionsRecordPointsAndEndOnlyWhenValid() {
        AKCCheckPoint.initCheckAction("LOGIN")
        assertNotNull(AKCCheckPoint.isChecking("LOGIN"))
        AKCCheckPoint.actionPointStart("LOGIN", "connect")
        // The second end of the same point is ignored. The start under NONE is ignored too, since
        // that action was never initialised, so LOGIN ends with exactly one point.
        AKCCheckPoint.actionPointEnd("LOGIN", "connect")
        AKCCheckPoint.actionPointEnd("LOGIN", "connect")
        AKCCheckPoint.actionPointStart("NONE", "connect")
        val ended = AKCCheckPoint.endCheckAction("LOGIN")!!
        val (start, end) = ended.points.single().ps
        // total1 is the point's end minus its start; a start at 1000 and an end at 1040 give 40.
        assertEquals(end - start, ended.total1())
        assertNull(AKCCheckPoint.isChecking("LOGIN"))

        AKCCheckPoint.initCheckAction("OPEN")
        AKCCheckPoint.actionPointStart("OPEN", "a")
        // An action with a point started but never ended is invalid: ending it returns null and
        // still removes it.
        assertNull(AKCCheckPoint.endCheckAction("OPEN"))
        assertNull(AKCCheckPoint.isChecking("OPEN"))

        AKCCheckPoint.initCheckActionSinglePoint("SINGLE")
        assertTrue(AKCCheckPoint.endCheckActionSinglePoint("SINGLE")!!.isValid)
    }

    @Test
    fun customInfoIsKeptUnlessEmpty() {
        AKCCheckPoint.setCustomInfo(mapOf("k" to "v"), "ACTION")
        // The empty map is ignored, so the earlier entry remains, both through getCustomInfo and
        // in the custominfo map.
        AKCCheckPoint.setCustomInfo(emptyMap(), "ACTION")
        assertEquals(mapOf("k" to "v"), AKCCheckPoint.getCustomInfo("ACTION"))
        assertEquals(mapOf("k" to "v"), AKCCheckPoint.custominfo["ACTION"])
    }

    @Test
    fun downloadErrorsGatherUnderTheFileKeyUntilTheEnd() {
        val url = "https://files.example/bucket/abc123?sig=1"
        // With true, a record is kept under the URL's last path segment without its query, abc123,
        // and a repeat call returns the same map object.
        val record = AKCCheckPoint.logErrorForDownloadAction(url, true)!!
        assertTrue(record === AKCCheckPoint.logErrorForDownloadAction(url, true))
        AKCCheckPoint.logErrorForDownload(url, "https://mirror.example/abc123", "timeout")
        // An empty mirror URL adds nothing. The single entry ends with a full-width comma followed
        // by the error text.
        AKCCheckPoint.logErrorForDownload(url, "", "ignored")
        assertEquals(1, record.size)
        assertTrue(record.values.single().toString().endsWith("，error:timeout"))
        assertTrue(AKApplication.getErrorMap().containsKey("abc123"))
        // Ending with false drops the key from the application's error map.
        AKCCheckPoint.logErrorForDownloadAction(url, false)
        assertFalse(AKApplication.getErrorMap().containsKey("abc123"))

        // A URL without a file key keeps its record under the URL itself, and the end removes it.
        val bare = "https://files.example/"
        AKCCheckPoint.logErrorForDownloadAction(bare, true)
        AKCCheckPoint.logErrorForDownload(bare, bare, "timeout")
        AKCCheckPoint.logErrorForDownloadAction(bare, false)
        assertTrue(AKCCheckPoint.logErrorForDownloadAction(bare, true)!!.isEmpty())
        // Ends again so no record for the bare URL outlives the test.
        AKCCheckPoint.logErrorForDownloadAction(bare, false)
    }

    @Test
    fun uploadErrorIsReportedOnceAsCloudError() {
        // With this cloudFS setting and access that lacks a token, the upload error stays in the
        // pending queue, where its fields can be read.
        AppConfigManager.getInstance().server.cloudFS = "qiniu"
        AKCCheckPoint.aliyunAccess = access("token").apply { remove("securityToken") }
        AKApplication.getErrorMap()["up1"] = JSONObject().apply { put("time:1", "broken") }
        // The error map entry under up1 is consumed and queued once under topic cloud_e, with t as
        // 1 and the entry's JSON as msg.
        AKCCheckPoint.logErrorForUpload(hashMapOf("f" to "a.jpg"), "up1")
        drain()
        assertFalse(AKApplication.getErrorMap().containsKey("up1"))
        val queued = AKCCheckPoint.aliyunLogs.single().content
        assertEquals("cloud_e", queued["topic"])
        assertEquals("1", queued["t"])
        assertEquals("{\"time:1\":\"broken\"}", queued["msg"])
    }

    @Test
    fun logsWaitForAClientAndThenReachItWithTheCommonFields() {
        AKCCheckPoint.aliyunAccess = access("token").apply { remove("securityToken") }
        AKCCheckPoint.aliyunLog(mapOf("a" to "1"), AKCSLSLogTopic.AKCSLSLogTopic_LOGIN.value)
        // Only the login entry stays pending; the metric entry with tt 0 is not queued.
        AKCCheckPoint.aliyunLog(mapOf("tt" to "0"), AKCSLSLogTopic.AKCSLSLogTopic_METRIC.value)
        drain()
        assertEquals(1, AKCCheckPoint.aliyunLogs.size)

        // Once the access has a token, the pending login entry and then the new friendship entry
        // reach the client keyed by two fixed names and the endpoint joined with |, and the queue
        // empties.
        AKCCheckPoint.aliyunAccess = access("token")
        AKCCheckPoint.aliyunLog(mapOf("b" to "2"), AKCSLSLogTopic.AKCSLSLogTopic_FRIENDSHIP.value)
        drain()
        val client = AKCCheckPoint.clients.getValue("mixin-client-log|client-log-tracking|log.example")
        assertEquals(listOf("login_p", "friendship"), client.logs.map { it.content["topic"] })
        val sent = client.logs.last().content
        assertEquals("2", sent["b"])
        // Every sent entry gains the common fields p and v, where v is the app version.
        assertEquals("zenchat", sent["p"])
        assertEquals(AppConfigManager.getInstance().version, sent["v"])
        assertTrue(AKCCheckPoint.aliyunLogs.isEmpty())
    }

    @Test
    fun aTokenIsFetchedForTheServersLocationAndCached() {
        HttpsStandIn.ensureStarted()
        // The discovered server box in US, LA makes the client endpoint us-la.log.example, and the
        // fetched access is cached under ALIYUNACCESSCACHEKEY as JSON.
        AKCDiscoverInstance.save(AKCDiscoverInstance("box", "US", "LA"))
        AKCDiscoverManager.getInstance().lastServerSearchKey = "box"
        KeyValueDb.KV().remove(AKCCheckPoint.ALIYUNACCESSCACHEKEY)
        AKCCheckPoint.aliyunLog(mapOf("a" to "1"), AKCSLSLogTopic.AKCSLSLogTopic_LOGIN.value)
        drain()
        // Clears the search key so later fetches run without a location.
        AKCDiscoverManager.getInstance().lastServerSearchKey = ""
        val client = AKCCheckPoint.clients.getValue("mixin-client-log|client-log-tracking|us-la.log.example")
        assertEquals("login_p", client.logs.single().content["topic"])
        assertEquals(AKCCheckPoint.aliyunAccess,
            JsonParser.parseString(KeyValueDb.KV().getString(AKCCheckPoint.ALIYUNACCESSCACHEKEY, "")).asJsonObject)
    }

    @Test
    fun aRefreshedTokenReplacesTheClientAndDestroysTheOldOne() {
        HttpsStandIn.ensureStarted()
        AKCDiscoverManager.getInstance().lastServerSearchKey = ""
        // An expiration of 0 counts as expired, so logging fetches new access; without a location
        // the endpoint becomes cn.log.example.
        AKCCheckPoint.aliyunAccess = access("old").apply { addProperty("expiration", 0) }
        AKCCheckPoint.aliyunLog(mapOf("a" to "1"), AKCSLSLogTopic.AKCSLSLogTopic_LOGIN.value)
        drain()
        val key = "mixin-client-log|client-log-tracking|cn.log.example"
        val first = AKCCheckPoint.clients.getValue(key)
        // Expiring the fetched access again forces a second fetch, which replaces the client under
        // the same key and destroys the first one.
        AKCCheckPoint.aliyunAccess.addProperty("expiration", 0)
        AKCCheckPoint.aliyunLog(mapOf("b" to "2"), AKCSLSLogTopic.AKCSLSLogTopic_FRIENDSHIP.value)
        drain()
        val second = AKCCheckPoint.clients.getValue(key)
        assertTrue(first !== second && first.destroyed && !second.destroyed)
        assertEquals("friendship", second.logs.single().content["topic"])
    }

    @Test
    fun anUnauthorizedSendResetsTheAccess() {
        // The cached access is loaded for the send. The send is answered as unauthorized, after
        // which the clients, the in-memory access and the cache are all empty.
        KeyValueDb.KV().putString(AKCCheckPoint.ALIYUNACCESSCACHEKEY, access("").toString())
        AKCCheckPoint.aliyunLog(mapOf("a" to "1"), AKCSLSLogTopic.AKCSLSLogTopic_APPERROR.value)
        drain()
        assertTrue(AKCCheckPoint.clients.isEmpty())
        assertEquals(0, AKCCheckPoint.aliyunAccess.size())
        assertEquals("", KeyValueDb.KV().getString(AKCCheckPoint.ALIYUNACCESSCACHEKEY, ""))
    }
}
