package com.velvelio.android.protocol

import java.security.SecureRandom

object Crypto {
    private val random = SecureRandom()

    /**
     * 16 random bytes as 32 lowercase hex digits. Each call makes a new id; the caller persists it.
     */
    fun newClientId(): String = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
}
