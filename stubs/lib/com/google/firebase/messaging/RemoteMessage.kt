// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which is not usable
// here; written from this project's callers. No network: messages come as intents to the service.
package com.google.firebase.messaging

/**
 * A push message: its sender and its key/value data.
 */
class RemoteMessage(
    val from: String?,
    val data: Map<String, String>
)
