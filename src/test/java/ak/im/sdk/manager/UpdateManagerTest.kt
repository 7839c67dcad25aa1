package ak.im.sdk.manager

import ak.im.R
import ak.im.module.UpdateBean
import digest.HashUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import android.os.Looper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {
    private val manager = UpdateManager.instance

    @Test
    fun versionsCompareByNumberAndBigVersionKeepsThreeParts() {
        assertEquals(-1, manager.compareVersion("1.2.9", "1.10.0"))
        assertEquals(1, manager.compareVersion("2.0", "1.9.9"))
        assertEquals(0, manager.compareVersion("1.2", "1.2.3"))
        assertEquals(0, manager.compareVersion("1.x", "1.2"))
        assertEquals("1.2.3", manager.getBigVersion("1.2.3.4"))
        assertEquals("7", manager.getBigVersion("7"))
        assertEquals("1.0.0", AppConfigManager.getInstance().bigVersion)
    }

    @Test
    fun downloadedApkCountsOnlyWithTheServersMd5() {
        val bean = UpdateBean(productType = "app", targetVersion = "2.0.0", md5 = "")
        val apk = File(manager.getLocalApkFilePath("app_2.0.0"))
        apk.writeText("apk bytes")
        bean.md5 = HashUtil.calculateMD5(apk)
        assertTrue(manager.isTargetVersionDownloaded(bean).blockingFirst())
        bean.md5 = "0".repeat(32)
        assertFalse(manager.isTargetVersionDownloaded(bean).blockingFirst())
    }

    @Test
    fun aFailedManualCheckSaysSo() {
        manager.checkUpdate(true, null)
        val deadline = System.currentTimeMillis() + 20000
        while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.version_update_get_role_error),
            ShadowToast.getTextOfLatestToast())
    }
}
