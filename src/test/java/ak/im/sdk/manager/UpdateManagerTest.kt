/*
 * Drives the UpdateManager singleton against HttpsStandIn, which is started before each test. The
 * tests cover version comparison, the MD5 check of a downloaded package, a failed manual check, a
 * resumed download that ends at the installer, and the codes for a corrupt or mismatched package.
 * Because the manager's state is shared, each test clears the update bean before starting a check.
 */
package ak.im.sdk.manager

import ak.im.R
import ak.im.module.UpdateBean
import ak.im.ui.activity.ActivitySupport
import ak.im.ui.view.UpdateDialog
import ak.im.utils.AkeyChatUtils
import ak.retrofit.ResumableDownloader
import digest.HashUtil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testing.awaitOnMainLooper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import standin.https.HttpsStandIn
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {
    private val manager = UpdateManager.instance
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun startServers() = HttpsStandIn.ensureStarted()

    /**
     * Clears the cached bean, runs a non-manual check for the given server id and waits for the
     * bean. The returned file is where the package for that productType_targetVersion pair is
     * stored.
     */
    private fun check(serverId: String): File {
        manager.clearUpdateBean()
        manager.checkUpdate(false, null, serverId)
        awaitOnMainLooper { manager.getUpdateBeanLiveData().value != null }
        val bean = manager.getUpdateBeanLiveData().value!!
        return File(manager.getLocalApkFilePath(bean.productType + "_" + bean.targetVersion))
    }

    @Test
    fun versionsCompareByNumberAndBigVersionKeepsThreeParts() {
        // Parts compare as numbers, so 1.2.9 is below 1.10.0 because 9 < 10. 1.2 counts as equal
        // to 1.2.3, and 1.x as equal to 1.2.
        assertEquals(-1, manager.compareVersion("1.2.9", "1.10.0"))
        assertEquals(1, manager.compareVersion("2.0", "1.9.9"))
        assertEquals(0, manager.compareVersion("1.2", "1.2.3"))
        assertEquals(0, manager.compareVersion("1.x", "1.2"))
        // getBigVersion keeps at most the first three parts; a single part comes back unchanged.
        assertEquals("1.2.3", manager.getBigVersion("1.2.3.4"))
        assertEquals("7", manager.getBigVersion("7"))
        assertEquals("1.0.0", AppConfigManager.getInstance().bigVersion)
    }

    @Test
    fun downloadedApkCountsOnlyWithTheServersMd5() {
        val bean = UpdateBean(productType = "app", targetVersion = "2.0.0", md5 = "")
        val apk = File(manager.getLocalApkFilePath("app_2.0.0"))
        apk.writeText("apk bytes")
        // The digest of the written file is accepted. Afterwards a different digest of the same
        // length must be refused.
        bean.md5 = HashUtil.calculateMD5(apk)
        assertTrue(manager.isTargetVersionDownloaded(bean).blockingFirst())
        bean.md5 = "0".repeat(32)
        assertFalse(manager.isTargetVersionDownloaded(bean).blockingFirst())
    }

    @Test
    fun aFailedManualCheckSaysSo() {
        manager.clearUpdateBean()
        // Server id "unknown" makes the check fail. Because the check is manual, the failure is
        // expected as the get_role_error toast.
        manager.checkUpdate(true, null, "unknown")
        awaitOnMainLooper { ShadowToast.getLatestToast() != null }
        assertEquals(app.getString(R.string.version_update_get_role_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anOfferedUpdateResumesAPartialFileAndGoesToTheInstaller() {
        val activity = Robolectric.buildActivity(ActivitySupport::class.java).setup().get()
        val dialog = UpdateDialog(activity)
        manager.clearUpdateBean()
        dialog.startCheckVersion(true)
        awaitOnMainLooper { manager.getUpdateBeanLiveData().value != null }
        val bean = manager.getUpdateBeanLiveData().value!!
        val apk = File(manager.getLocalApkFilePath(bean.productType + "_" + bean.targetVersion))
        val whole = URL(bean.packageUrl.single()).readBytes()
        // Keeps only the first 4096 bytes of the package, so the download must resume from there
        // to produce the whole file checked at the end.
        apk.writeBytes(whole.copyOf(4096))
        // The resumed GET runs on an IO thread, not on the thread that subscribes (the main one).
        val getThread = ResumableDownloader(bean.packageUrl.single()) { _, _, _ -> }.startDownloadFile("bytes=0-")
            .map { it.body()?.close(); Thread.currentThread() }.blockingFirst()
        // Confirms that subscribeOn moved the blocking execute call off the test's thread.
        assertNotEquals(Thread.currentThread(), getThread)

        // Expects the offer dialog to name version 9.0.0 in its tip; pressing its positive button
        // leads to the installer.
        dialog.init(true)
        val offer = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.version_update_offer, "9.0.0"), offer.findViewById<TextView>(R.id.tv_tip).text.toString())
        offer.findViewById<Button>(R.id.btn_positive).performClick()
        awaitOnMainLooper { shadowOf(app).peekNextStartedActivity() != null }
        val install = shadowOf(app).nextStartedActivity
        // The install intent must view the apk through the FileProvider URI with the package MIME
        // type, and by then the file must equal the full download.
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals(AkeyChatUtils.getUriByFileProvider(app, apk), install.data)
        assertArrayEquals(whole, apk.readBytes())
    }

    @Test
    fun aBrokenDownloadGivesCode2AndAnotherPackageCode4WithItsAlert() {
        val activity = Robolectric.buildActivity(ActivitySupport::class.java).setup().get()
        var code: Int? = null
        // The check for server id "" leaves its bean in place. Overwriting that package file with
        // 4096 zero bytes makes the download task report code 2 and delete the file.
        val apk = check("")
        apk.writeBytes(ByteArray(4096))
        manager.startApkDownloadTask(activity, { _, _, _ -> }, {}) { _, type -> code = type }
        awaitOnMainLooper { code != null }
        assertEquals(2, code)
        assertFalse(apk.exists())

        code = null
        // For server s2 the task must report code 4, delete the file and show the package_not_same
        // alert.
        check("s2")
        manager.startApkDownloadTask(activity, { _, _, _ -> }, {}) { _, type -> code = type }
        awaitOnMainLooper { code != null && ShadowDialog.getLatestDialog() != null }
        assertEquals(4, code)
        assertFalse(apk.exists())
        assertEquals(app.getString(R.string.package_not_same),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_tip).text.toString())
    }
}
