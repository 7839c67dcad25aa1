package ak.im.module

/** An update offer from the update API; upgrade 0 means none. */
data class UpdateBean(
    var productType: String = "",
    var targetVersion: String = "",
    var md5: String = "",
    var upgrade: Int = 0,
    var packageUrl: List<String> = emptyList(),
    var lastVersion: String? = null,
    var isGlobalRole: Boolean = false,
)

/** The update API's answer. */
class UpdateResult(val returnCode: Int, val description: String?, val updateBean: UpdateBean?)

/** An error that carries a message to show and a code. */
class AKStrException(val des: String, val errorCode: Int) : Exception(des)
