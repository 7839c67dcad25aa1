/*
 * Lets the user pick sessions and preset filter rows for a session folder's include or exclude
 * list. On inflation it shows a progress dialog and builds the rows off the main thread through
 * refreshData. It then wires two adapters on the main thread: a vertical list of every row and a
 * horizontal strip of checked rows. Both adapters share the same row models, so a check toggled in
 * one list shows in the other once notified. Save hands the strip's list and the folder type back
 * to the host activity, which also supplies the preselected ids and builds each row model.
 */
package ak.im.ui.fragment

import ak.im.R
import ak.im.module.ChatHisBean
import ak.im.module.SessionModelForTag
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.SessionManager
import ak.im.ui.activity.UserFolderBaseActivity
import ak.im.utils.ResourceUtils
import ak.im.utils.StringResUtils
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import c0.SessionTagAdapter
import com.asim.protobuf.Akeychat
import e0.ViewStubFragment
import h.ViewUtil
import io.reactivex.functions.Function
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class ChooseSessionForTagFragment : ViewStubFragment() {
    var recyclerView: RecyclerView? = null
    var showListView: RecyclerView? = null
    var choseListView: RecyclerView? = null

    var showAdapter: SessionTagAdapter? = null
    var choseAdapter: SessionTagAdapter? = null


    /**
     * allList holds the rows built by refreshData. bindShowList backs the vertical list and
     * bindChoseList backs the strip, and both are filled before the adapters exist.
     */
    var allList = ArrayList<SessionModelForTag>()
    var bindShowList= ArrayList<SessionModelForTag>()
    var bindChoseList= ArrayList<SessionModelForTag>()


    override fun getViewStubLayoutResource(): Int {
        return R.layout.choose_session_for_tag_fragment
    }

    override fun onCreateViewAfterViewStubInflated(inflatedView: View?) {


        if (activity == null) {
            onNoActivity()
            return
        }
        // Every cast in this class assumes the host is a UserFolderBaseActivity.
        val type = (activity as UserFolderBaseActivity).currentType
        // Types 5 and 6 return to fragment 3 and all others to fragment 4, from both the back and
        // save buttons.
        val isCreate = type == 6 || type == 5


        inflatedView?.findViewById<View>(R.id.btn_back)?.setOnClickListener { view ->
            (activity as UserFolderBaseActivity).changeToCreateFragment(if (isCreate)3 else 4)
        }
        (activity as UserFolderBaseActivity).iBaseActivity.showPGDialog(ResourceUtils.getString(baseContext,
                R.string.waiting))

        // Session lookup and row building run off the main thread; views and adapters are set up
        // only in uiThread, after the lists are filled.
        doAsync {

            val list = SessionManager.getInstance().recentSession
            this@ChooseSessionForTagFragment.refreshData(list)


            uiThread {

                (this@ChooseSessionForTagFragment.activity as UserFolderBaseActivity).iBaseActivity.dismissPGDialog()
                showListView= inflatedView?.findViewById(R.id.show_list_view)
                choseListView= inflatedView?.findViewById(R.id.select_list_view)
                inflatedView?.findViewById<EditText>(R.id.edit_filter)?.addTextChangedListener(FilterTextWatcher(this@ChooseSessionForTagFragment))

                // In mode 2 the check callback's index is a position in bindShowList.
                showAdapter = SessionTagAdapter(requireActivity(), bindShowList, 2)
                showListView?.adapter = showAdapter

                showListView?.layoutManager = LinearLayoutManager(context)

                showAdapter?.setCheckFunction { index, isCheck, _ ->
                    val model = bindShowList[index]
                    model.setCheck(isCheck)
                    if (isCheck) {
                        bindChoseList.add(model)
                    } else {
                        bindChoseList.remove(model)
                    }
                    // When the strip empties it is hidden without a notify; the next check calls
                    // notifyDataSetChanged before showing it again.
                    if (bindChoseList.isEmpty()) {
                        choseListView?.let {
                            ViewUtil.gone(it)
                        }
                    } else {
                        choseAdapter?.notifyDataSetChanged()
                        choseListView?.let {
                            ViewUtil.visible(it)
                        }
                    }
                }

                choseAdapter = SessionTagAdapter(requireActivity(), bindChoseList, 1)
                choseListView?.adapter = choseAdapter

                // The strip scrolls horizontally and starts hidden unless refreshData found
                // preselected rows.
                choseListView?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                if (bindChoseList.isEmpty()) {
                    choseListView?.let {
                        ViewUtil.gone(it)
                    }
                }
                choseAdapter?.setCloseFunction { index ->
                    // The close runs on the main thread, where the lists and their adapters
                    // live; the index is checked against the current size before reading or
                    // removing.
                    if (bindChoseList.size > index) {
                        val sessionModel = bindChoseList[index]
                        val oldIndex = bindShowList.indexOf(sessionModel)
                        // The model in the strip is the one in the full list, so its check is
                        // cleared even while the filter hides it; only a shown row is notified.
                        sessionModel.setCheck(false)
                        bindChoseList.removeAt(index)
                        if (oldIndex >= 0) showAdapter?.notifyItemChanged(oldIndex)
                        if (bindChoseList.isEmpty()) {
                            choseListView?.let {
                                ViewUtil.gone(it)
                            }
                        } else {
                            choseAdapter?.notifyItemRemoved(index)
                            choseListView?.let {
                                ViewUtil.visible(it)
                            }

                        }
                    }
                }

                // Saving passes bindChoseList as it stands, together with the type, then returns
                // to the same fragment the back button would.
                inflatedView?.findViewById<View>(R.id.btn_save)?.setOnClickListener { _ ->

                    (this@ChooseSessionForTagFragment.activity as UserFolderBaseActivity).freshData(bindChoseList, type)
                    (this@ChooseSessionForTagFragment.activity as UserFolderBaseActivity).changeToCreateFragment(if (isCreate)3 else 4)
                }
                // Types 7 and 5 show the included title, and all others show the excluded one.
                inflatedView?.findViewById<TextView>(R.id.text_title)?.let {
                    it.text = ResourceUtils.getString(this@ChooseSessionForTagFragment.context,
                            if (type == 7 || type == 5) R.string.lng_session_folder_included else
                                R.string.lng_session_folder_excluded)
                }
            }
        }
    }

    /**
     * Adds the preset filter rows and then the eligible recent sessions to allList. Each row is
     * checked if its session id is already chosen, checked rows go to bindChoseList, and all rows
     * go to bindShowList. Only allList is cleared here; the two bound lists are only appended to.
     */
    fun refreshData(list: List<ChatHisBean>) {
        val choseSet = HashSet<String>()

        (activity as UserFolderBaseActivity).choseData().forEach {
            choseSet.add(it.sessionId)
        }
        allList.clear()
        val folderActivity = activity as UserFolderBaseActivity
        val type = folderActivity.currentType
        // Builds one preset row from a filter type name. The returned string is unused, and the
        // non-null assertion throws if the activity returns no model.
        val function = Function<String, String> {
            val filterT = folderActivity.initSessionModelForTag(it)!!
            filterT.setCheck(choseSet.contains(filterT.sessionId))
            allList.add(filterT)
            if (filterT.isCheck()) {
                bindChoseList.add(filterT)
            }
            ""
        }

        // Types 5 and 7 get single and group chat rows, plus a bot row when bots are supported;
        // other types get no-push and read rows. Either way at least two presets come first.
        if (type == 5 || type == 7) {
            function.apply(Akeychat.FolderFilterType.FolderFilterTypeSingleChat.name)
            function.apply(Akeychat.FolderFilterType.FolderFilterTypeGroupChat.name)
            if (AppConfigManager.isSupportBot())
                function.apply(Akeychat.FolderFilterType.FolderFilterTypeBotChat.name)
        } else {
            function.apply(Akeychat.FolderFilterType.FolderFilterTypeNoPush.name)
            function.apply(Akeychat.FolderFilterType.FolderFilterTypeReaded.name)
        }
        var first = true
        // The preset rows keep index 0 valid. The first preset gets title marker 1, and below, the
        // first session row gets marker 2; for type 5 with bots, rows 0 to 2 are presets and row 3
        // carries marker 2.
        allList[0].setShowTitle(1) //预留部分
        list.forEach {
            if (it.with?.isNotEmpty() == true) {
                val sessionInfo = SessionManager.getInstance().getAKSession(it.with)
                // Skips sessions with no contact, with no session record, of the feedback chat
                // type, or matching the customer service jid.
                if (sessionInfo != null && sessionInfo.chatType != "feedback" && !StringResUtils.getJidByName("customerservice").equals(it.with)) {
                    val sessionId = sessionInfo.sessionId
                    // If the activity returns a null model, the session is dropped and the
                    // first-row marker stays available.
                    val filter = folderActivity.initSessionModelForTag(sessionId)
                    filter?.setCheck(choseSet.contains(sessionId))
                    filter?.let {
                        if (first) {
                            filter.setShowTitle(2)
                            first = false

                        }
                        allList.add(it)
                        if (it.isCheck()) {
                            bindChoseList.add(it)
                        }
                    }
                }
            }
        }
        // The vertical list starts out holding every row in the same order as allList.
        bindShowList.addAll(allList)
    }

    companion object {

    }
}
