/*
 * Checks the RemoteConfig answers that need no network. These are the defaults used while no
 * config value overrides them, hint lookup by key and language, combining and refusing secret
 * shares, and the mTLS state without a client certificate.
 */
package app.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {
    @Test
    fun settingsFallBackToTheirDefaults() {
        assertEquals(50, RemoteConfig.session_folder_max_count())
        assertEquals(12, RemoteConfig.session_folder_max_namelength())
        assertEquals(listOf("*"), RemoteConfig.captchaEnabled())
        assertEquals(10, RemoteConfig.captchaSdkTimeoutSeconds())
        assertEquals("captcha.example", RemoteConfig.captchaDomain())
        assertEquals("https://report.example/#/H5ReportStart?", RemoteConfig.ReportStart())
        assertEquals(listOf("report.example", "report2.example"), RemoteConfig.url_open_outside().map { it.host })
        assertTrue(RemoteConfig.canInAppUpgrade())
        assertFalse(RemoteConfig.checkCert("server"))
        // Seven days in milliseconds: 7 × 86400 × 1000 = 604800000.
        assertEquals(7 * 86400 * 1000L, RemoteConfig.clearCacheFileTime())
    }

    @Test
    fun hintConfigAnswersByKeyAndLanguage() {
        RemoteConfig.hintConfig.clear()
        // Hint values hold the Chinese text first and the English text second.
        RemoteConfig.hintConfig["title"] = listOf("中文标题", "English title")
        // A missing key read as a number gives 0.0 and read as text gives null; the default
        // English locale picks index 1.
        assertEquals(0.0, RemoteConfig.getFromHint("action"))
        assertEquals("English title", RemoteConfig.getFromHint("title", true))
        assertNull(RemoteConfig.getFromHint("missing", true))
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    fun hintConfigPicksChineseForAChineseLocale() {
        RemoteConfig.hintConfig.clear()
        RemoteConfig.hintConfig["title"] = listOf("中文标题", "English title")
        assertEquals("中文标题", RemoteConfig.getFromHint("title", true))
    }

    @Test
    fun secretSharesCombineOrAreRefused() {
        assertEquals("c".repeat(32), RemoteConfig.combineSecret("a".repeat(32), "\u0002".repeat(32)))
        assertEquals("", RemoteConfig.combineSecret(null, "a".repeat(32)))
        // An unknown or empty first argument gives null, even with well-formed base64 input.
        assertNull(RemoteConfig.decrypBySecretShares("", "share", "iv", "data"))
        assertNull(RemoteConfig.decrypBySecretShares("unknown", "share", "aXY=", "ZGF0YQ=="))
        assertNull(RemoteConfig.decrypBySecretShares("", "share", "aXY=", "ZGF0YQ=="))
    }

    @Test
    fun mTlsIsValidWithoutAClientCertificate() {
        // With no client certificate, the mTLS state counts as valid and not expiring.
        RemoteConfig.isConfiged = true
        assertTrue(RemoteConfig.mTLSIsValid())
        assertFalse(RemoteConfig.mtlsIsExpires())
    }
}
