/*
 * Sends a gradient scaling factor command; slope and boolValue default to 0 and false, so callers
 * can omit them.
 */
package com.drabetec.smartbike.ble.commands

import com.drabetec.smartbike.ble.messages.GradientScalingFactorMessage

class GradientScalingFactorCommand(
  command: GradientScalingFactorMessage.Command,
  slope: Int = 0,
  boolValue: Boolean = false
) : ApiWithResponseCommand<GradientScalingFactorMessage>(
    request = GradientScalingFactorMessage(command, slope, boolValue))
