/*
 * Spot-checks small app helpers under Robolectric: cutting a link to its base URL and checking the
 * network, moving a time range into the device zone, and opening settings screens from JSON. It
 * also covers toasts, forward tips per user, search result ordering, a filter by sequence number,
 * and keeping a downloaded check page.
 */
package app.util

import ak.im.module.ChatMessage
import ak.im.module.MSearchResultModel
import ak.im.module.SearchResultModel
import ak.im.sdk.manager.AKCUnConfirmedTopMessageProviderRemoveFilter
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.GlobalValueProvider
import ak.im.utils.SearchResultComparator
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.TimeZone
import kotlin.jvm.internal.Ref

@RunWith(RobolectricTestRunner::class)
class UtilitiesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun networkUtilsCutsALinkToItsBaseAndSeesTheNetwork() {
        assertEquals("https://a.example/", NetworkUtils.getHttpBasUrl("https://a.example/x/y?z"))
        assertEquals("http://a.example/", NetworkUtils.getHttpBasUrl("a.example/x"))
        assertEquals("https://a.example", NetworkUtils.getHttpBasUrl("https://a.example"))
        assertTrue(NetworkUtils.isNetWorkAvailableInPhysical())
        assertFalse(NetworkUtils.isNetWorkAvailable())
    }

    @Test
    fun timeRangesMoveToTheDeviceZone() {
        // The default zone is global, so it is put back in finally for later tests.
        val saved = TimeZone.getDefault()
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
            // 28800000 ms is +8 h, so 09:00 there is 01:00 in UTC, and -18000000 is -5 h, so 17:00
            // becomes 22:00. A range not in HH:mm form, or an empty offset, gives an empty string.
            assertEquals("01:00-10:00", TimeRangeFormatter.convertTimeRange("28800000", "09:00-18:00"))
            assertEquals("22:00-23:30", TimeRangeFormatter.convertTimeRange("-18000000", "17:00-18:30"))
            assertEquals("", TimeRangeFormatter.convertTimeRange("0", "9-18"))
            assertEquals("", TimeRangeFormatter.convertTimeRange("", "09:00-18:00"))
            assertEquals("0", TimeRangeFormatter.getTimeZoneOffset())
        } finally {
            TimeZone.setDefault(saved)
        }
    }

    @Test
    fun deviceHelperOpensTheScreenTheJsonDescribes() {
        val taken = mutableListOf<Int>()
        // The JSON names the action and the extra for the package, plus extras whose placeholder
        // values the helper fills with the app's uid and name, as the asserts show.
        DeviceHelper.goToOpen("{\"action\":\"android.settings.SETTINGS\",\"extra_pkg\":\"pkg\"," +
            "\"extra_list\":{\"key_need_flags\":\"268435456\",\"uid\":\"value_need_id\",\"name\":\"value_need_name\"}}", app) { taken.add(it) }
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_SETTINGS, opened.action)
        assertEquals(app.packageName, opened.getStringExtra("pkg"))
        assertEquals("" + app.applicationInfo.uid, opened.getStringExtra("uid"))
        assertEquals(app.getString(ak.im.R.string.app_name), opened.getStringExtra("name"))

        // Rule 8 with a value passes 3 to the callback; rule "8" as text without a value opens the
        // app details screen.
        DeviceHelper.goToOpen("{\"rule\":8,\"value\":3}", app) { taken.add(it) }
        assertEquals(listOf(3), taken)
        DeviceHelper.goToOpen("{\"rule\":\"8\"}", app) { taken.add(it) }
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(app).nextStartedActivity.action)
        // Button value 6 gives 0 and calls nothing; 8 gives -1 and also passes -1 to the callback.
        assertEquals(0, DeviceHelper.getButtonValue(6, app) { taken.add(it) })
        assertEquals(-1, DeviceHelper.getButtonValue(8, app) { taken.add(it) })
        assertEquals(listOf(3, -1), taken)
    }

    @Test
    fun toastUtilShowsOnTheAppContext() {
        ToastUtil.showToast(msg = "hello")
        assertEquals("hello", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun globalValueProviderKeepsForwardTipsByUser() {
        GlobalValueProvider.setForwardTip("u1", 7)
        // An empty user id is not stored: it reads -1, while an unknown id reads null.
        GlobalValueProvider.setForwardTip("", 8)
        assertEquals(7, GlobalValueProvider.getForwardTip("u1"))
        assertNull(GlobalValueProvider.getForwardTip("u2"))
        assertEquals(-1, GlobalValueProvider.getForwardTip(""))
    }

    @Test
    fun searchResultsSortByNameOrNewestTime() {
        // Mode 1 sorts by display name, mode 5 by time with the newest ("200") first, and mode 2
        // treats any two results as equal.
        val byName = listOf(SearchResultModel("bob"), SearchResultModel("Alice")).sortedWith(SearchResultComparator(1))
        assertEquals(listOf("Alice", "bob"), byName.map { it.displayName })
        val byTime = listOf(MSearchResultModel("a", "100"), MSearchResultModel("b", "200")).sortedWith(SearchResultComparator(5))
        assertEquals(listOf("b", "a"), byTime.map { it.displayName })
        assertEquals(0, SearchResultComparator(2).compare(SearchResultModel("a"), SearchResultModel("b")))
    }

    @Test
    fun removeFilterMatchesListedSequenceNumbers() {
        val message = ChatMessage().apply { mSeqNO = 5 }
        // True when the message's mSeqNO (5) is in the list.
        assertTrue(AKCUnConfirmedTopMessageProviderRemoveFilter(listOf(4L, 5L))(message))
        assertFalse(AKCUnConfirmedTopMessageProviderRemoveFilter(emptyList())(message))
    }

    @Test
    fun netCheckDownloadKeepsThePageText() {
        val ref = Ref.ObjectRef<String>().apply { element = "<html>ok</html>" }
        // onNext copies the ref's text to netCheckHtml; it is reset afterwards so other tests see
        // null.
        NetCheckDownloadObserver(File(app.cacheDir, "netcheck.html"), ref).onNext(Any())
        assertEquals("<html>ok</html>", AppConfigManager.getInstance().netCheckHtml)
        AppConfigManager.getInstance().netCheckHtml = null
    }
}
