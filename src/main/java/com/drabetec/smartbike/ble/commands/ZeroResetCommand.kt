package com.drabetec.smartbike.ble.commands

import com.drabetec.smartbike.ble.messages.ZeroResetMessage

/**
 * Requests a zero reset; the results arrive as ZeroResetMessage events.
 */
class ZeroResetCommand : ApiWithResponseCommand<ZeroResetMessage>(
    ZeroResetMessage(ZeroResetMessage.Command.REQUEST_ZERO_RESET)
)
