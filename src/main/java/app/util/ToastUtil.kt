/*
 * Shows a toast, using AkeyChatService.get() as context and a short duration unless given.
 */
package app.util

import ak.im.AkeyChatService
import android.content.Context
import android.widget.Toast

object ToastUtil {
    fun showToast(context: Context = AkeyChatService.get(), msg:String?, duration: Int = Toast.LENGTH_SHORT) {
        Toast.makeText(context,msg,duration).show()
    }
}
