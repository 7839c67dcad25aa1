/*
 * Matches phone numbers that start with "00" against a table whose entries hold a dialing code at
 * index 1, preferring the longest code that fits. validatePhoneNumber relies on extractCountryCode
 * to check the number, then rebuilds the local part from the matched entry.
 */
package ak.im.sdk.manager

class CountryCodeExtractor(private val countryCodes: List<List<String>>) {
    // 预排序的国家代码列表，从最长到最短 (懒加载)
    private val sortedCountryCodes: List<List<String>> by lazy {
        // Longest codes come first, so firstOrNull picks the longest prefix: with codes "1" and
        // "12", "0012345678" matches "12", not "1".
        countryCodes.filter { it.isNotEmpty() }.sortedByDescending { it[1].length }
    }
    /**
     * 从完整的电话号码字符串中提取国家代码。
     *
     * @param fullPhone 完整的电话号码字符串 (需以 00 前缀开头)
     * @return 如果成功提取到有效的国家代码和本地号码，则返回匹配到的国家代码列表；否则返回 null。
     */
    fun extractCountryCode(fullPhone: String): List<String>? {
        // 1. 必须以 "00" 开头，并且总长度至少为 4
        if (fullPhone.length < 4 || !fullPhone.startsWith("00")) {
            return null
        }

        // 2. 去掉前缀 '00'
        val phoneWithoutPrefix = fullPhone.substring(2)

        // 3. 尝试匹配最长的国家代码
        // 使用预排序的列表进行匹配
        val matchedEntry = sortedCountryCodes.firstOrNull { entry ->
            phoneWithoutPrefix.startsWith(entry[1])
        }

        if (matchedEntry == null) {
            return null
        }else{
            val countryLen = matchedEntry[1].length
            // The digits after the code are the local part, so the code alone is rejected.
            val extraCode = phoneWithoutPrefix.substring(countryLen)
            // 本地号码至少需要 4 位
            if (extraCode.isEmpty() || extraCode.length< 4) {
                return null
            }
            return matchedEntry
        }
    }

    /**
     * 验证并提取完整的国际电话号码中的各个部分。
     *
     * @param fullPhone 完整的电话号码，例如 "00123456789"
     * @return 如果号码有效，返回 (国家代码列表, 本地号码) 的 Pair；否则返回 null。
     */
    fun validatePhoneNumber(fullPhone: String): Pair<List<String>, String>? {
        val countryCodeList = extractCountryCode(fullPhone)

        return if (countryCodeList != null) {
            // 成功提取到国家代码，现在计算出本地号码部分
            val phoneWithoutPrefix = fullPhone.substring(2)
            // This cannot go out of range, because extractCountryCode already made sure the local
            // part follows the code.
            val localNumber = phoneWithoutPrefix.substring(countryCodeList[1].length)
            Pair(countryCodeList, localNumber)
        } else {
            null
        }
    }
}
