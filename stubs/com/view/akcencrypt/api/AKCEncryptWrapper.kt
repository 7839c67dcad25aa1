// Stand-in for the maker's native encryption library (com.view.akcencrypt), which can't be had:
// NativeSecretShares combines two shares of a 2-of-2 split, a secret being the XOR of its shares.
package com.view.akcencrypt.api

class AKCEncryptWrapper private constructor() {

    /** The secret of two shares of equal length, or null when either is missing or they differ. */
    fun NativeSecretShares(share1: ByteArray?, share2: ByteArray?): ByteArray? {
        if (share1 == null || share2 == null || share1.isEmpty() || share1.size != share2.size) return null
        return ByteArray(share1.size) { (share1[it].toInt() xor share2[it].toInt()).toByte() }
    }

    companion object {
        private val shared by lazy { AKCEncryptWrapper() }

        @JvmStatic
        fun getInstance(): AKCEncryptWrapper = shared
    }
}
