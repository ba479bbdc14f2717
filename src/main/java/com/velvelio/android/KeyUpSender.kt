/*
 * Sends a key-up over the connection for each target key, in list order.
 */
package com.velvelio.android

internal suspend fun sendKeyUp(model: MainViewModel, targetKeys: List<String>) {
    targetKeys.forEach { model.connection.sendKeyUp(it) }
}
