/*
 * Pins the extraction rules on a small code table that includes an empty row. A number needs a
 * leading 00, the longest matching code wins (12 over 1, leaving 345678), and an unknown code or
 * too short a remainder (0086123) gives null.
 */
package ak.im.sdk.manager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CountryCodeExtractorTest {
    private val extractor = CountryCodeExtractor(
        listOf(listOf("US", "1"), emptyList(), listOf("XX", "12"), listOf("CN", "86"))
    )

    @Test
    fun longestCodeWinsAndLocalNumberFollows() {
        assertEquals(listOf("XX", "12") to "345678", extractor.validatePhoneNumber("0012345678"))
        assertEquals(listOf("US", "1"), extractor.extractCountryCode("0013456789"))
    }

    @Test
    fun refusesWithoutPrefixUnknownCodeOrShortLocalNumber() {
        assertNull(extractor.extractCountryCode("8613800138000"))
        assertNull(extractor.extractCountryCode("00441234567"))
        assertNull(extractor.extractCountryCode("0086123"))
        assertNull(extractor.validatePhoneNumber("001"))
    }
}
