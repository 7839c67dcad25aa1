/*
 * Collects small helpers that screens and the update flow share, each working only on its
 * arguments or the app's service: logging, saving a stream, reading an APK, building content URIs,
 * opening the store, and two dialogs. The delete dialog links the folder screens: only its
 * positive button calls back into UserFolderBaseActivity, which removes and persists the folder
 * and refreshes the list.
 */
package ak.im.utils

import ak.im.R
import ak.im.ui.activity.IBaseActivity
import ak.im.ui.activity.UserFolderBaseActivity
import ak.view.AKeyDialog
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.InputStream

object AkeyChatUtils {
    fun logException(t: Throwable) {
        Log.e("AkeyChatUtils", "exception:", t)
    }

    /** Writes the stream to the path; the length is what the server announced. */
    fun saveFile(input: InputStream, path: String, contentLength: Long) {
        // Replaces any file at the path rather than appending; FileUtil.write creates missing
        // folders and closes the stream.
        FileUtil.write(File(path), input, false)
        // Logging the size on disk next to the announced length shows a short download; nothing
        // else compares the two.
        Log.i("AkeyChatUtils", "saved $path, ${File(path).length()} of $contentLength bytes")
    }

    /** The package named in an APK file, or null when it is not one. */
    fun getPackageNameFromApk(path: String): String? =
        ak.im.AkeyChatService.get().packageManager.getPackageArchiveInfo(path, 0)?.packageName

    /** A content URI for the file, served by the app's FileProvider. */
    fun getUriByFileProvider(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)

    /** Opens the app's page in the app store. */
    fun goToMarket(activity: Activity) {
        // The market scheme is opened by whatever store app handles it.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName))
        // Without an app for the intent, startActivity throws ActivityNotFoundException; it is
        // only logged, so the tap does nothing.
        try {
            activity.startActivity(intent)
        } catch (e: Exception) {
            logException(e)
        }
    }

    /** Tells the user that the server is out of service, so nothing can be changed now. */
    fun showServerOffDialog(context: Context) {
        val dialog = AKeyDialog(context)
        dialog.setTip(ResourceUtils.getString(context, R.string.server_off_hint))
        // Its one button only closes the dialog.
        dialog.setPositiveButton(ResourceUtils.getString(context, R.string.know)) { dialog.dismiss() }
        dialog.show()
    }

    /** Asks before the session folder is deleted; on yes the activity deletes it. */
    fun showDeleteUserFolderDialog(folderId: String?, iBaseActivity: IBaseActivity, activity: UserFolderBaseActivity) {
        // The dialog is built on the activity that IBaseActivity hands out, while the deletion
        // goes to the given folder activity.
        val context = iBaseActivity.getActivity()
        AKeyDialog(context).apply {
            setTip(ResourceUtils.getString(context, R.string.lng_session_folder_delete_tip))
            setNegativeButton(ResourceUtils.getString(context, R.string.cancel)) { dismiss() }
            setPositiveButton(ResourceUtils.getString(context, R.string.lng_session_folder_delete)) {
                // The dialog closes before the deletion, and cancel closes it without one.
                dismiss()
                activity.deleteUserFolder(folderId)
            }
            show()
        }
    }
}
