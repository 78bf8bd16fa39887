/*
 * Sends a SET_PARAMETERS message carrying the brake flag, which defaults to false.
 */
package com.drabetec.smartbike.ble.commands

import com.drabetec.smartbike.ble.messages.ParametersMessage

class SetParametersCommand(brakeEnabled: Boolean = false)
    : ApiWithResponseCommand<ParametersMessage>(ParametersMessage(ParametersMessage.Command.SET_PARAMETERS, brakeEnabled))
