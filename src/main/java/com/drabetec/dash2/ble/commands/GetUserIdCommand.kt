/*
 * Sends a UserIdMessage with GET_ID status and expects a UserIdMessage reply.
 */
package com.drabetec.dash2.ble.commands

import com.drabetec.dash2.ble.messages.UserIdMessage

class GetUserIdCommand : ApiWithResponseCommand<UserIdMessage>(UserIdMessage(UserIdMessage.Status.GET_ID))
