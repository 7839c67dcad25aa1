/*
 * Checks ValidationUtils. An 18-character ID number passes only with the right check character, in
 * either case, and a real date, so month 13 fails. Each phone pattern must match the whole string,
 * so a 10-digit mobile or a 5-digit new number fails.
 */
package app.util

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ValidationUtilsTest {
    @Test
    fun idNumberNeedsItsCheckCharacter() {
        assertTrue(ValidationUtils.checkIDNo("11010519491231002X"))
        assertTrue(ValidationUtils.checkIDNo("11010519491231002x"))
        assertFalse(ValidationUtils.checkIDNo("110105194912310021"))
        assertFalse(ValidationUtils.checkIDNo("11010519491331002X"))
    }

    @Test
    fun phonePatternsMatchTheWholeString() {
        assertTrue(ValidationUtils.isMobileNumber("13800138000"))
        assertFalse(ValidationUtils.isMobileNumber("1380013800"))
        assertTrue(ValidationUtils.isMobileNumberNew("123456"))
        assertFalse(ValidationUtils.isMobileNumberNew("12345"))
        assertTrue(ValidationUtils.isCountryMobileNumber("12345"))
        assertTrue(ValidationUtils.isImagePhoneNumber("u12345"))
        assertFalse(ValidationUtils.isImagePhoneNumber("x12345"))
    }
}
