package com.pelmefen.abiviewersdk.utils.string

import java.security.MessageDigest

object HashUtils {

    /**
     * MD5 of the UTF-8 bytes of s, as 32 lowercase hex digits.
     */
    fun md5Hash(s: String): String =
        MessageDigest.getInstance("MD5").digest(s.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
