package app.util

import ak.application.AKApplication
import ak.db.KeyValueDb
import ak.im.R
import ak.im.module.LanResourceData
import ak.im.module.LanResourceDiffData
import ak.im.sdk.manager.AppConfigManager
import ak.im.utils.DownloadUtils
import ak.im.utils.FileUtil
import ak.im.utils.LocaleManager
import ak.im.utils.OneTimeCertData
import android.content.Context
import com.alibaba.fastjson.JSON
import com.google.gson.Gson
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.awaitOnMainLooper
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.https.HttpsStandIn
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RemoteConfigNetworkTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun startServers() = HttpsStandIn.ensureStarted()

    @Test
    fun initConfigKeepsAndCachesTheConfigAndCountriesOrKeepsTheCacheWhenTheDownloadFails() {
        val manager = AppConfigManager.getInstance()
        // Cleared first, so the wait below ends only once this run has set a country list.
        manager.countryBean = null
        RemoteConfig.config.clear()
        RemoteConfig.initConfig()
        awaitOnMainLooper { manager.countryBean != null }
        assertEquals("1.0.0", RemoteConfig.config["version"])
        // The cache under AKCAppConfiguration1 holds the config map as Gson JSON.
        assertEquals(Gson().toJson(RemoteConfig.config), KeyValueDb.KV().getString("AKCAppConfiguration1", ""))
        assertEquals(listOf("France", "33", "FR"), manager.countryBean.getJSONArray("F")[0])

        // The stand-in holds no dev config for this version.
        app.getSharedPreferences("key_value_db", Context.MODE_PRIVATE).edit().putBoolean("configdebug", true).commit()
        // With configdebug set the download fails, so config can read "cached" only by falling
        // back to this seeded cache, which must also be left as it was.
        KeyValueDb.KV().putString("AKCAppConfiguration1", "{\"version\":\"cached\"}")
        RemoteConfig.config.clear()
        RemoteConfig.isConfiged = false
        RemoteConfig.initConfig()
        awaitOnMainLooper { RemoteConfig.isConfiged }
        assertEquals(mapOf("version" to "cached"), RemoteConfig.config)
        assertEquals("{\"version\":\"cached\"}", KeyValueDb.KV().getString("AKCAppConfiguration1", ""))
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    fun languagePacksWithANewHashAreDownloadedSavedAndServed() {
        // Reads the first pack and the first diff pack from data.app of the published config, to
        // learn their URLs, language code and hash.
        val config = DownloadUtils.downloadText("test", "https://config.example/apollo/android_app_1.0.0.json", null, null, null, 5000)
        val group = JSON.parseObject(config).getJSONObject("data").getJSONObject("app")
        val pack = group.getJSONArray("lng_patch").getObject(0, LanResourceData::class.java)
        val diff = group.getJSONArray("lng_diff_patch").getObject(0, LanResourceDiffData::class.java)
        val manager = AppConfigManager.getInstance()
        val version = manager.bigVersion
        val locale = LocaleManager.getInstance(app).currentLocale
        manager.lanResourceDatas.clear()
        // An entry with a different hash, so the pack counts as new.
        manager.lanResourceDatas.add(LanResourceData(pack.lng_code, "old"))
        assertNotEquals("old", pack.hash)

        // The base (N) and OEM (O) files go to their own paths for this code and version;
        // downloadLanResource answers true on success.
        assertTrue(RemoteConfig.downloadLanResource(pack.lng_resource, FileUtil.getLangResourceFilePathN(pack.lng_code, app, version)))
        assertTrue(RemoteConfig.downloadLanResource(pack.lng_resource_oem, FileUtil.getLangResourceFilePathO(pack.lng_code, app, version)))
        // The stale entry gives way to the pack's and is saved, and only then is the language
        // reloaded.
        manager.lanResourceDatas[0] = pack
        manager.saveLanResourceData()
        AKApplication.languageResources.reInit(locale)
        assertEquals("Annuler", AKApplication.languageResources.getServerString(R.string.cancel))
        assertEquals("D'accord", AKApplication.languageResources.getServerString(R.string.confirm))

        // The diff pack adds "know", while the base "cancel" keeps being served.
        assertTrue(RemoteConfig.downloadLanResource(diff.lng_diff_resource, FileUtil.getLangResourceFilePathD(diff.lng_code, app, version)))
        manager.lanResourceDiffDatas.add(diff)
        manager.saveLanResourceDiffData()
        AKApplication.languageResources.reInitDiff(locale)
        assertEquals("J'ai compris", AKApplication.languageResources.getServerString(R.string.know))
        assertEquals("Annuler", AKApplication.languageResources.getServerString(R.string.cancel))
        assertFalse(RemoteConfig.downloadLanResource("https://config.example/lng/none.xml", File(app.filesDir, "none.xml").path))
    }

    @Test
    fun bannerConfigIsDownloadedAndReadByKeyAndLanguage() {
        RemoteConfig.hintConfigSuccess = false
        RemoteConfig.hintConfig.clear()
        RemoteConfig.initHintConfig()
        awaitOnMainLooper { RemoteConfig.hintConfigSuccess }
        // With true, the text for the current language is picked; without it, "action" comes back
        // as the number 2.0.
        assertEquals("Maintenance tonight", RemoteConfig.getFromHint("title", true))
        assertEquals(2.0, RemoteConfig.getFromHint("action"))
    }

    @Test
    fun aCertificateNearItsEndIsRenewedFromTheBundleAndAnIncompleteBundleIsRefused() {
        val nearEnd = shortLivedCertificate()
        RemoteConfig.isConfiged = true
        OneTimeCertData.cert = nearEnd
        OneTimeCertData.save()
        assertTrue(RemoteConfig.mTLSIsValid())
        assertEquals("share-1", OneTimeCertData.share)
        assertEquals(OneTimeCertData.cert, OneTimeCertData.savedCert())
        assertNotEquals(nearEnd, OneTimeCertData.savedCert())

        OneTimeCertData.cert = nearEnd
        OneTimeCertData.save()
        // Replaces the bundle with one the test treats as incomplete. mTLSIsValid still answers
        // true, but it drops the share and certificate from memory and leaves the saved near-end
        // certificate untouched.
        publish("PUT", "{\"meta\":{\"\":\"kid-1\",\"share\":\"share-1\",\"pass\":\"\"},\"cert\":{\"cert\":\"c\",\"key\":\"k\"}}")
        try {
            assertTrue(RemoteConfig.mTLSIsValid())
        } finally {
            // The bundle is removed even when the assertion fails.
            publish("DELETE", null)
        }
        assertNull(OneTimeCertData.share)
        assertNull(OneTimeCertData.cert)
        assertEquals(nearEnd, OneTimeCertData.savedCert())
    }

    private fun publish(method: String, body: String?) {
        // Sends to the URL that RemoteConfig.mtlscert() gives; DELETE is sent with a null body,
        // and the response is closed unread.
        OkHttpClient().newCall(Request.Builder().url(RemoteConfig.mtlscert()).method(method, body?.toRequestBody()).build())
            .execute().close()
    }

    /** A self-signed certificate that ends in three days, in PEM. */
    private fun shortLivedCertificate(): String {
        val store = File(app.cacheDir, "near-end.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val common = arrayOf("-keystore", store.path, "-storepass", "secret", "-alias", "c")
        // keytool from the running JDK makes an EC key pair valid for 3 days; waitFor ensures the
        // keystore exists before -exportcert -rfc prints it as PEM.
        ProcessBuilder(keytool, "-genkeypair", *common, "-keyalg", "EC", "-dname", "CN=c", "-validity", "3").start().waitFor()
        return ProcessBuilder(keytool, "-exportcert", "-rfc", *common).start().inputStream.readBytes().decodeToString()
    }
}
