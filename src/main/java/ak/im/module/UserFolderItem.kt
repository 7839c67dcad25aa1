/*
 * A folder as it is saved to and read from JSON: the four plain fields are stored. isBelong and
 * showName are marked not to serialize, so a screen's tick and the computed name never reach the
 * saved folder list.
 */
package ak.im.module

import ak.im.R
import ak.im.utils.StringResUtils
import com.alibaba.fastjson.annotation.JSONField

/**
 * A session folder: its id ("" for the default folder, which holds every chat), its name, and the
 * session ids and filter types (Akeychat.FolderFilterType names) it includes and excludes.
 */
class UserFolderItem {
    var folderID: String = ""
    var name: String = ""
    var include: MutableList<String> = ArrayList()
    var exclude: MutableList<String> = ArrayList()

    /** Whether the chat whose folders are being ticked is in this one. */
    @get:JSONField(serialize = false)
    var isBelong: Boolean = false

    /** The name shown; the default folder's is the app's word for all chats. */
    @get:JSONField(serialize = false)
    val showName: String
        get() = if (folderID.isEmpty()) StringResUtils.getStrByResId(R.string.lng_session_folder_all) else name
}
