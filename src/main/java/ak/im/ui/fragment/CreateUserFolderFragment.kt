/*
 * Shows a screen for creating or editing a user folder of chat sessions, while the folder's name,
 * its include and exclude lists and the create and edit actions all live in the hosting
 * UserFolderBaseActivity. Once the view stub is inflated, folder data loads on a background
 * thread, and then, on the UI thread, the buttons are wired, the name field is bound to the
 * activity's current input, and both lists are shown through SessionTagAdapter. refreshUI and
 * refreshTipsUi read the activity's lists again, so they only act after the list and tip views
 * have been looked up. Submitting runs checkDate before the activity creates or edits the folder.
 */
package ak.im.ui.fragment

import ak.im.R
import ak.im.module.UserFolderItem
import ak.im.sdk.manager.AppConfigManager
import ak.im.ui.activity.UserFolderBaseActivity
import ak.im.utils.AkeyChatUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.ResourceUtils
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import c0.SessionTagAdapter
import e.DisplayUtil
import e0.ViewStubFragment
import event.ToastEventFactory
import h.gone
import h.visible
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class CreateUserFolderFragment : ViewStubFragment() {
    var recyclerView: RecyclerView?=null
    var folderItem: UserFolderItem? = null
    var tipsInclude: TextView? = null
    var tipsExclude: TextView? = null

    /**
     * Both adapters are created only after the background load finishes, so they stay null until
     * then and callers must use safe calls.
     */
    var includeAdapter: SessionTagAdapter? = null
    var excludeAdapter: SessionTagAdapter? = null

    var excludeListView: RecyclerView? = null
    var includeListView: RecyclerView? = null
    var editText: EditText? = null
    /**
     * Returns false and posts a toast event when the name is null or empty, or when the activity's
     * include list is null or empty, and returns true otherwise. isNullOrEmpty does not trim, so a
     * name of only spaces passes. The exclude list is never checked, so a folder may exclude
     * nothing.
     */
    fun checkDate(): Boolean {
        if (editText?.text.isNullOrEmpty()) {
            EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(ResourceUtils.getString(mContext, R.string.lng_session_folder_create_invalid_name)))
            return false
        }
        // The cast throws if the fragment is detached or hosted by any other activity type, so
        // this may only run while attached to UserFolderBaseActivity.
        val activity = activity as UserFolderBaseActivity
        if (activity.getIncludeList() .isNullOrEmpty()) {

            EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(ResourceUtils.getString(mContext, R.string.lng_session_folder_create_invalid_include)))

            return false
        }

        return true
    }

    override fun getViewStubLayoutResource(): Int
        = R.layout.create_user_folder_fragment

    override fun onCreateViewAfterViewStubInflated(view: View?) {
        // initFolderData runs off the main thread, and every view lookup below waits in uiThread
        // until it returns, so the lists read there are already loaded.
        doAsync {
            (activity as UserFolderBaseActivity).initFolderData()
            uiThread {
                // current type 3: a new folder is being created, otherwise an existing one is edited
                val isCreate = (activity as UserFolderBaseActivity).currentType == 3
                view?.findViewById<View>(R.id.btn_back)?.setOnClickListener {
                    this@CreateUserFolderFragment.activity?.finish()
                }

                // Which chooser page opens depends on whether the folder is new (type 3) or being
                // edited. The exclude button below follows the same pattern with its own pair of
                // page ids.
                view?.findViewById<View>(R.id.btn_add_chat)?.setOnClickListener {
                    if (this@CreateUserFolderFragment.activity is UserFolderBaseActivity) {
                        val activity = this@CreateUserFolderFragment.activity as UserFolderBaseActivity
                        if (activity.currentType == 3) {
                            activity.changeChoseFragment(5)
                        } else {
                            activity.changeChoseFragment(7)
                        }
                    }
                }
                view?.findViewById<View>(R.id.btn_exclude_chat)?.setOnClickListener {
                    if (this@CreateUserFolderFragment.activity is UserFolderBaseActivity) {
                        val activity = this@CreateUserFolderFragment.activity as UserFolderBaseActivity
                        if (activity.currentType == 3) {
                            activity.changeChoseFragment(6)
                        } else {
                            activity.changeChoseFragment(8)
                        }
                    }
                }
                view?.findViewById<TextView>(R.id.btn_submit)?.apply {
                    setText(ResourceUtils.getString(context, if (isCreate) R.string.lng_session_folder_create_confirm else R.string.lng_session_folder_edit_confirm))
                    setOnClickListener {
                        // In offline server mode a dialog is shown and the handler returns before
                        // validation, so no create or edit call is made.
                        if (AppConfigManager.getInstance().isOffServerModel) {
                            AkeyChatUtils.showServerOffDialog(context)
                            return@setOnClickListener
                        }
                        if (checkDate()) {
                            if (isCreate) {
                                (this@CreateUserFolderFragment.activity as UserFolderBaseActivity).createUserFolder()
                            } else {
                                (this@CreateUserFolderFragment.activity as UserFolderBaseActivity).editeUserFolder()
                            }
                        }

                    }
                }
                editText = view?.findViewById<EditText>(R.id.text_input)
                editText?.apply {
                    // The name is held by the activity rather than the fragment, so a recreated
                    // fragment shows the last typed text.
                    setText((activity as UserFolderBaseActivity).getCurrentInput())
                }
                // The watcher is added after setText, so restoring the saved name does not write
                // the same text back into the activity.
                editText?.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        (activity as UserFolderBaseActivity).setCurrentInput(s.toString())
                    }

                })
                view?.findViewById<TextView>(R.id.text_title)?.apply {
                    setText(ResourceUtils.getString(this@CreateUserFolderFragment.context, if (isCreate) R.string.lng_session_folder_create else R.string.lng_session_folder_edit))
                }
                includeListView = view?.findViewById<RecyclerView>(R.id.include_list_view)
                excludeListView = view?.findViewById<RecyclerView>(R.id.exclude_list_view)
                // The adapters receive the activity's own lists, and the third argument is passed
                // unchanged to both.
                includeAdapter = SessionTagAdapter(requireActivity(), (activity as UserFolderBaseActivity).getIncludeList(), 0)
                includeListView?.apply {
                    adapter = includeAdapter
                    layoutManager = LinearLayoutManager(this@CreateUserFolderFragment.context)
                }
                excludeAdapter = SessionTagAdapter(requireActivity(), (activity as UserFolderBaseActivity).getExcludeList(), 0)
                excludeListView?.apply {
                    adapter = excludeAdapter
                    layoutManager = LinearLayoutManager(this@CreateUserFolderFragment.context)
                }

                editText = view?.findViewById<EditText>(R.id.text_input)
                // refreshUI must follow the list view lookups, and refreshTipsUi the tip lookups,
                // because both methods skip any view that is still null.
                refreshUI()
                tipsInclude = view?.findViewById<TextView>(R.id.txt_tips_include)
                tipsExclude = view?.findViewById<TextView>(R.id.txt_tips_exclude)
                refreshTipsUi()

            }
        }

    }

    /**
     * Each tip chooses between two strings, depending on whether its matching list is empty.
     */
    fun refreshTipsUi() {
        tipsInclude?.apply {
            // Inside apply, activity resolves to the fragment's host, because TextView has no such
            // member.
            val activity = activity as UserFolderBaseActivity
            setText(ResourceUtils.getString(mContext, if (activity.getIncludeList().isEmpty()) R.string.lng_session_folder_addto_included else  R.string.lng_session_folder_addto_deletefrom_included))
        }
        tipsExclude?.apply {
            val activity = activity as UserFolderBaseActivity
            setText(ResourceUtils.getString(mContext, if (activity.getExcludeList().isEmpty()) R.string.lng_session_folder_addto_excluded else  R.string.lng_session_folder_addto_deletefrom_excluded))
        }
    }

    fun refreshUI() {
        // Any list measured taller than 133 dp, as converted by DisplayUtil, is clamped to this
        // height. A shorter list keeps its own measured height.
        val lim = DisplayUtil.dipToPx(context, 133f)
        // An empty list is set to gone, so it takes no space, and only a non-empty list is shown
        // and checked against the limit.
        if ((activity as UserFolderBaseActivity).getIncludeList().isEmpty()) {
            includeListView?.apply {
                gone()
            }
        } else {
            includeListView?.apply {
                visible()
            }
            includeListView?.apply {
                post {
                    // cap the list height once it has been measured
                    if (includeListView != null && includeListView!!.measuredHeight > lim) {
                        includeListView!!.layoutParams.height = lim
                        includeListView!!.requestLayout()
                    }
                }
            }
        }
        if ((activity as UserFolderBaseActivity).getExcludeList().isEmpty()) {
            excludeListView?.apply {
                gone()
            }
        } else {
            excludeListView?.apply {
                visible()
            }
            excludeListView?.apply {
                post {
                    // This works like the include list: the check is posted so that it runs after
                    // layout, because before that measuredHeight is still 0.
                    if (excludeListView != null && excludeListView!!.measuredHeight > lim) {
                        excludeListView!!.layoutParams.height = lim
                        excludeListView!!.requestLayout()
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object
}
