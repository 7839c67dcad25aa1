package ak.im.utils

import ak.im.AkeyChatService

object StringResUtils {
    fun getStrByResId(id: Int): String = ResourceUtils.getString(AkeyChatService.get(), id)
}
