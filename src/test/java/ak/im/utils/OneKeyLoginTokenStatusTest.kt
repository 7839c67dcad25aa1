package ak.im.utils

import ak.im.sdk.manager.ApprovalManger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class OneKeyLoginTokenStatusTest {
    @Test
    fun entriesKeepDeclarationOrder() {
        assertEquals(OneKeyLoginTokenStatus.values().toList(), OneKeyLoginTokenStatus.getEntries())
        assertEquals(OneKeyLoginTokenStatus.OTHER, OneKeyLoginTokenStatus.getEntries().last())
    }

    @Test
    fun approvalMangerSharesOneCount() {
        ApprovalManger.getInstance().listSize = 3
        assertSame(ApprovalManger.getInstance(), ApprovalManger.getInstance())
        assertEquals(3L, ApprovalManger.getInstance().listSize)
    }
}
