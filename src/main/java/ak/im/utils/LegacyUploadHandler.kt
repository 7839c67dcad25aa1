package ak.im.utils

/** Finishes uploads that began on the old upload path; this build starts none. */
object LegacyUploadHandler {
    /** True when the upload under key was a legacy one and is finished here. */
    fun handleLegacyFinal(key: String, info: HashMap<String, String>): Boolean = false
}
