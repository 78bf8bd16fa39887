/*
 * Sends a weight command with user and equipment weights in kilograms; both default to zero.
 */
package com.drabetec.smartbike.ble.commands

import com.drabetec.smartbike.ble.messages.WeightMessage

class WeightCommand(command: WeightMessage.Command, userWeightKg: Float = 0f, equipmentWeightKg: Float = 0f)
    : ApiWithResponseCommand<WeightMessage>(WeightMessage(command, userWeightKg, equipmentWeightKg))
