/*
 * Validates identity numbers and phone-number strings with regular expressions; every check must
 * match the whole string, and the identity check adds a checksum test.
 */
package app.util

import java.util.regex.Pattern

object ValidationUtils {

    fun checkIDNo(s: String): Boolean {
        val idPattern =
            Pattern.compile("^[1-9]\\d{5}(18|19|20)\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{3}[0-9xX]$")
        // After the format check, each of the first 17 digits is multiplied by its weight and
        // summed; sum % 11 picks the expected last character, so a remainder of 2 requires "X",
        // compared case-insensitively.
        return if (idPattern.matcher(s).matches()) {
            val wi = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
            val checkResult = arrayOf("1", "0", "X", "9", "8", "7", "6", "5", "4", "3", "2")
            val szNum = s.toCharArray()
            var sum = 0
            for (i in 0..16) {
                sum += Integer.parseInt(szNum[i].toString()) * wi[i]
            }
            val result: String = checkResult[sum % 11]
            val last = szNum[17]
            val l = last.toString()

            result.uppercase() == l.uppercase()
        }
        else {
            false
        }
    }

    private val MOBILE_PATTERN = Pattern.compile("\\d{11}")
    private val MOBILE_NEW_PATTERN = Pattern.compile("\\d{6,11}")

    private val COUNTRY_MOBILE_PATTERN = Pattern.compile("\\d{5,}")
    /**
     * Matches the letter "u" followed by at least five digits, for example "u12345".
     */
    private val IMAGE_PHONE_PATTERN = Pattern.compile("[u]\\d{5,}")
    fun isCountryMobileNumber(s: String) =
        COUNTRY_MOBILE_PATTERN.matcher(s).matches()

    fun isImagePhoneNumber(s: String) =
        IMAGE_PHONE_PATTERN.matcher(s).matches()

    fun isMobileNumber(s: String) = MOBILE_PATTERN.matcher(s).matches()
    fun isMobileNumberNew(s: String) = MOBILE_NEW_PATTERN.matcher(s).matches()
}
