package com.norlenex.able.experimental.messenger

/**
 * Message fired when [BluetoothGattCallback.onReliableWriteCompleted] receives a response.
 */
data class OnReliableWriteCompleted(
    val status: Int
)
