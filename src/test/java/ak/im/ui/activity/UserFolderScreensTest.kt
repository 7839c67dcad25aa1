/*
 * Exercises UserFolderBaseActivity in its modes: the folder list, ticking folders for one chat
 * (type 1), creating a folder and editing one (type 4). It works against the folder map in
 * AppConfigManager and the session list in KeyValueDb. Each test seeds folders and four chats,
 * launches from an intent, then reads the visible RecyclerView rows and clicks views, dialogs and
 * checkboxes. Lists fill asynchronously, so checks are retried by eventually, which advances the
 * main looper in 20 ms steps. The tall h1000dp screen lets every row exist as a child, since rows
 * are read only from attached children.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import ak.db.KeyValueDb
import ak.im.R
import ak.im.module.UserFolderItem
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.SessionManager
import ak.im.ui.fragment.ChooseSessionForTagFragment
import ak.view.AKeyDialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.util.RemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class UserFolderScreensTest {
    /**
     * Set by launch; every view helper looks up ids in this instance.
     */
    private lateinit var activity: UserFolderBaseActivity
    private val folders get() = AppConfigManager.getInstance().userFolderMap
    /**
     * Preferences file named key_value_db, written directly to set the support_bot flag before
     * launch.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("key_value_db", Context.MODE_PRIVATE)

    @Before
    fun emptyStore() {
        // Resets the shared folder map and puts back the entry under the empty key, which the list
        // shows as All chats and which stays first in the saved order.
        folders.clear()
        folders[""] = UserFolderItem()
        // Each string splits into id, name and type; for example "s2 Bob single" becomes an object
        // with with bob@x, sessionId s2, name Bob and chatType single, and all four are joined
        // into one JSON array under SESSIONS_KEY.
        val chats = listOf("s1 Alice single", "s2 Bob single", "s3 Team group", "s4 Help feedback").map { it.split(" ") }
        KeyValueDb.KV().putString(SessionManager.SESSIONS_KEY, chats.joinToString(",", "[", "]") { (id, name, type) ->
            """{"with":"${name.lowercase()}@x","sessionId":"$id","name":"$name","chatType":"$type"}"""
        })
    }

    private fun folder(id: String, name: String, vararg include: String) {
        // Inserts or replaces a folder under its id; the tests expect the list to show folders
        // after All chats in insertion order.
        folders[id] = UserFolderItem().apply { folderID = id; this.name = name; this.include = include.toMutableList() }
    }

    private fun launch(intent: Intent = Intent()) {
        activity = Robolectric.buildActivity(UserFolderBaseActivity::class.java,
            intent.setClass(RuntimeEnvironment.getApplication(), UserFolderBaseActivity::class.java)).setup().get()
    }

    /**
     * Retries check up to 300 times. Each round idles the main looper for 20 ms of virtual time
     * and sleeps 10 ms of real time so background work can post back. The final call runs outside
     * runCatching, so its assertion error fails the test.
     */
    private fun eventually(check: () -> Unit) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (runCatching(check).isSuccess) return
            Thread.sleep(10)
        }
        check()
    }

    private fun view(id: Int): View = activity.findViewById(id)
    private fun click(id: Int) = view(id).performClick()
    private fun text(id: Int) = (view(id) as TextView).text.toString()
    /**
     * Only attached children are returned, so a row that is not laid out is never seen.
     */
    private fun rowViews(list: Int) = (view(list) as RecyclerView).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }
    private fun row(list: Int, name: String) = rowViews(list).first { it.findViewById<TextView>(R.id.tv_name).text == name }
    /**
     * Each shown row becomes its name with + appended when its checkbox is both shown and checked,
     * so a ticked Alice reads "Alice+".
     */
    private fun rows(list: Int) = rowViews(list).filter { it.isShown }.map {
        it.findViewById<TextView>(R.id.tv_name).text.toString() + if (it.findViewById<CheckBox>(R.id.cb_check).run { isShown && isChecked }) "+" else ""
    }
    /**
     * The latest dialog must be an AKeyDialog, or the cast fails.
     */
    private fun dialogButton(id: Int) = (ShadowDialog.getLatestDialog() as AKeyDialog).findViewById<View>(id).performClick()

    @Test
    fun theHostStartsTheAppOnTheFolderList() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is AKApplication)
        // Launching with the app's own launch intent checks that the host starts on the folder
        // list.
        launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        eventually { assertEquals(listOf("All chats"), rows(R.id.show_list_view)) }
        assertEquals("Chat folders", text(R.id.text_title))
        // The All chats row has no delete button.
        assertEquals(View.GONE, row(R.id.show_list_view, "All chats").findViewById<View>(R.id.btn_delete).visibility)
    }

    @Test
    fun foldersAreDeletedOnConfirmationAndDraggedIntoTheOrderSaved() {
        folder("f1", "Work")
        folder("f2", "Home")
        folder("f3", "Games")
        launch()
        eventually { assertEquals(listOf("All chats", "Work", "Home", "Games"), rows(R.id.show_list_view)) }
        row(R.id.show_list_view, "Work").findViewById<View>(R.id.btn_delete).performClick()
        // The negative button cancels, so Work is still there for the second delete, which the
        // positive button confirms.
        dialogButton(R.id.btn_negative)
        row(R.id.show_list_view, "Work").findViewById<View>(R.id.btn_delete).performClick()
        dialogButton(R.id.btn_positive)
        eventually { assertEquals(listOf("All chats", "Home", "Games"), rows(R.id.show_list_view)) }

        val list = view(R.id.show_list_view) as RecyclerView
        val (to, from) = row(R.id.show_list_view, "Home") to row(R.id.show_list_view, "Games")
        // Touches start 5 px below the top of Games. The move offset is the gap up to Home plus 2
        // px more: with Home at 100 and Games at 200, dy is -102, so y goes from 205 to 103, just
        // inside the Home row.
        val y = from.top + 5f
        fun touch(action: Int, dy: Float) = list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5f, y + dy, 0))
        // The down event gives the ItemTouchHelper, which is the list's first item decoration, a
        // pointer to follow once the drag is started by hand.
        touch(MotionEvent.ACTION_DOWN, 0f)
        (list.getItemDecorationAt(0) as ItemTouchHelper).startDrag(list.getChildViewHolder(from))
        // The move is sent twice, and the up at the same offset ends the drag with Games above
        // Home.
        repeat(2) { touch(MotionEvent.ACTION_MOVE, to.top - from.top - 2f) }
        touch(MotionEvent.ACTION_UP, to.top - from.top - 2f)
        click(R.id.btn_save)
        // Saving writes the new order: the empty key stays first, then f3 before f2, and the
        // stored user_folders string lists f3 before f2.
        assertEquals(listOf("", "f3", "f2"), folders.keys.toList())
        assertTrue(KeyValueDb.KV().getString("user_folders", "").matches(Regex(".*f3.*f2.*")))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aChatsFoldersAreTickedAndSaved() {
        // Work already includes s1, so in type 1 mode for s1 it shows ticked, and All chats is not
        // offered.
        folder("f1", "Work", "s1")
        folder("f2", "Home")
        launch(Intent().putExtra("type", 1).putExtra("sessionId", "s1"))
        eventually { assertEquals(listOf("Work+", "Home"), rows(R.id.show_list_view)) }
        assertEquals("Add to folders", text(R.id.text_title))
        // Clicking the row and clicking its checkbox both toggle: Work ends up unticked and Home
        // ticked.
        row(R.id.show_list_view, "Work").performClick()
        row(R.id.show_list_view, "Home").findViewById<View>(R.id.cb_check).performClick()
        // In off-server mode, saving shows the server_off_hint dialog and leaves the folders
        // unchanged.
        AppConfigManager.getInstance().isOffServerModel = true
        click(R.id.btn_save)
        assertEquals(activity.getString(R.string.server_off_hint), (ShadowDialog.getLatestDialog()
            .findViewById<TextView>(R.id.tv_tip)).text)
        assertEquals(listOf("s1"), folders["f1"]!!.include)
        AppConfigManager.getInstance().isOffServerModel = false
        click(R.id.btn_save)
        // The second save removes s1 from Work and adds it to Home.
        assertEquals(listOf<String>() to listOf("s1"), folders["f1"]!!.include to folders["f2"]!!.include)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aFolderIsCreatedWithANameAndChatsThenEditedButNotPastTheMaximum() {
        launch()
        eventually { assertEquals(listOf("All chats"), rows(R.id.show_list_view)) }
        click(R.id.btn_create)
        eventually { assertEquals("Create", text(R.id.btn_submit)) }
        assertEquals("New folder", text(R.id.text_title))
        // An empty name, and then a named folder without chats, are each refused with a toast
        // before anything is saved.
        click(R.id.btn_submit)
        assertEquals("Enter a folder name.", ShadowToast.getTextOfLatestToast())
        (view(R.id.text_input) as EditText).setText("Work")
        click(R.id.btn_submit)
        assertEquals("Add at least one chat to the folder.", ShadowToast.getTextOfLatestToast())
        click(R.id.btn_add_chat)
        // The chooser fills show_list_view. Ticking Alice and saving returns to the form with her
        // in the include list and the typed name kept.
        eventually { row(R.id.show_list_view, "Alice").findViewById<View>(R.id.cb_check).performClick() }
        click(R.id.btn_save)
        eventually { assertEquals(listOf("Alice"), rows(R.id.include_list_view)) }
        assertEquals("Work", text(R.id.text_input))
        assertEquals("+ Add or remove chats", text(R.id.txt_tips_include))
        assertEquals("+ Exclude chats", text(R.id.txt_tips_exclude))
        click(R.id.btn_submit)
        eventually { assertEquals(listOf("All chats", "Work"), rows(R.id.show_list_view)) }
        // The new folder is the map's last value. The same object is checked after the rename,
        // which shows that editing changes it in place.
        val work = folders.values.last()
        assertEquals(listOf("s1"), work.include)

        row(R.id.show_list_view, "Work").performClick()
        eventually { assertEquals("Work", text(R.id.text_input)) }
        assertEquals("Edit folder", text(R.id.text_title))
        (view(R.id.text_input) as EditText).setText("Job")
        click(R.id.btn_submit)
        eventually { assertEquals(listOf("All chats", "Job"), rows(R.id.show_list_view)) }
        assertEquals("Job" to listOf("s1"), work.name to work.include)

        // Adding max minus one blank folders to Job brings the user's folders to the maximum, the
        // 50 in the toast. Create is refused, and the screen stays in currentType 2.
        repeat(RemoteConfig.session_folder_max_count() - 1) { folder("x$it", "") }
        click(R.id.btn_create)
        assertEquals("You can have at most 50 folders.", ShadowToast.getTextOfLatestToast())
        assertEquals(2, activity.currentType)
    }

    @Test
    fun theChooserOffersFiltersAndRecentChatsFiltersThemByTextAndSavesTheChosenBack() {
        // Sets support_bot before launch; the add chooser below then lists Bots among the chat
        // types.
        prefs.edit().putBoolean("support_bot", true).commit()
        folder("f1", "Work", "s1")
        // Type 4 with folderId opens the form for f1, whose include list already shows Alice.
        launch(Intent().putExtra("type", 4).putExtra("folderId", "f1"))
        eventually { assertEquals(listOf("Alice"), rows(R.id.include_list_view)) }
        click(R.id.btn_exclude_chat)
        // The exclude chooser offers the Muted and Read filters and then the chats; the feedback
        // chat s4 appears in neither chooser.
        eventually { assertEquals(listOf("Muted", "Read", "Alice", "Bob", "Team"), rows(R.id.show_list_view)) }
        assertEquals("Excluded chats", text(R.id.text_title))
        click(R.id.btn_back)
        eventually { click(R.id.btn_add_chat) }
        // The add chooser heads its rows with Chat types and Chats. Alice shows as already ticked
        // and is repeated in the select strip.
        eventually { assertEquals(listOf("Private chats", "Groups", "Bots", "Alice+", "Bob", "Team"), rows(R.id.show_list_view)) }
        assertEquals(listOf("Chat types", "Chats"), rowViews(R.id.show_list_view).map { it.findViewById<TextView>(R.id.tv_title) }
            .filter { it.isShown }.map { it.text.toString() })
        assertEquals(listOf("Alice"), rows(R.id.select_list_view))
        (view(R.id.edit_filter) as EditText).setText("BO")
        // The filter matches regardless of case across filters and chats, so BO keeps Bots and
        // Bob.
        eventually { assertEquals(listOf("Bots", "Bob"), rows(R.id.show_list_view)) }
        row(R.id.show_list_view, "Bob").findViewById<View>(R.id.cb_check).performClick()
        eventually { assertEquals(listOf("Alice", "Bob"), rows(R.id.select_list_view)) }
        // Alice is removed from the strip while the filter hides her row.
        row(R.id.select_list_view, "Alice").findViewById<View>(R.id.btn_close).performClick()
        // The close acts on the main thread at once, not later from another thread.
        val chooser = activity.supportFragmentManager.findFragmentById(android.R.id.content) as ChooseSessionForTagFragment
        assertEquals(listOf("Bob"), chooser.bindChoseList.map { it.name })
        eventually { assertEquals(listOf("Bob"), rows(R.id.select_list_view)) }
        (view(R.id.edit_filter) as EditText).setText("")
        // With the filter cleared, Alice is unticked again because she left the chosen set while
        // her row was hidden.
        eventually { assertEquals(listOf("Private chats", "Groups", "Bots", "Alice", "Bob+", "Team"), rows(R.id.show_list_view)) }
        click(R.id.btn_save)
        // Saving the chooser replaces the include list with Bob alone, and the screen stays in
        // currentType 4.
        eventually { assertEquals(listOf("Bob"), rows(R.id.include_list_view)) }
        assertEquals(4, activity.currentType)
    }
}
