package com.velvelio.android.network

import com.velvelio.android.model.PairedDevice

/**
 * What ConnectionManager needs of storage: the id this phone introduces itself with, and a place
 * for the device that a pairing creates.
 */
interface PairingRepository {
    val clientId: String

    fun saveDevice(device: PairedDevice)
}
