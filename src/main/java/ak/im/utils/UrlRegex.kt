/*
 * Matches only a whole string; a query right after the host, without a slash, doesn't match.
 */
package ak.im.utils

import java.util.regex.Pattern

object UrlRegex {
    /** An http or https URL with a host. */
    @JvmField
    val URL_PATTERN: Pattern = Pattern.compile("^https?://[\\w.-]+(:\\d+)?(/\\S*)?$")
}
