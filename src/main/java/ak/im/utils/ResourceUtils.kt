/*
 * Resolves string ids and prefers the text a downloaded language pack provides over the app's
 * packaged one; the other overloads reach the same lookup from a view, or with format arguments.
 */
package ak.im.utils

import ak.application.AKApplication
import ak.im.AkeyChatService
import ak.im.ui.activity.BaseActivityView
import android.content.Context

object ResourceUtils {
    /** The server's string for the id when a language pack has one, else the app's own. */
    fun getString(context: Context, id: Int): String =
        AKApplication.languageResources.getServerString(id) ?: context.getString(id)

    /**
     * Looks the string up through the view's activity.
     */
    fun getString(view: BaseActivityView, id: Int): String = getString(view.getActivity(), id)

    /** The string for the id, formatted with the args; without a context, the app's is used. */
    fun getString(context: Context?, id: Int, vararg args: Any?): String =
        getString(context ?: AkeyChatService.get(), id).let { if (args.isEmpty()) it else String.format(it, *args) }
}
