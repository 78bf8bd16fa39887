/*
 * Sends a UserIdMessage with SET_ID status and the given userId, and expects a UserIdMessage back.
 */
package com.drabetec.dash2.ble.commands

import com.drabetec.dash2.ble.messages.UserIdMessage

class SetUserIdCommand(userId: String) : ApiWithResponseCommand<UserIdMessage>(
    UserIdMessage(
        status = UserIdMessage.Status.SET_ID,
        userId = userId
    )
)
