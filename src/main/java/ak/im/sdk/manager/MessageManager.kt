/*
 * Walks every subfolder; folders themselves add nothing, so a path that does not exist gives 0.
 */
package ak.im.sdk.manager

import java.io.File
import java.io.FileFilter

object MessageManager {
    /** Bytes of the files under path that the filter accepts (all without one). */
    @JvmStatic
    fun calculateFolderSize(path: String, filter: FileFilter?): Long =
        File(path).walkTopDown().filter { it.isFile && (filter == null || filter.accept(it)) }.sumOf { it.length() }
}
