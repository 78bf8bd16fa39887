/*
 * Sends one prebuilt GearingMapMessage fragment as an ApiCommand without a typed reply.
 */
package com.drabetec.smartbike.ble.commands

import com.drabetec.smartbike.ble.messages.GearingMapMessage

class GearingDataFragmentCommand(fragmentMessage: GearingMapMessage) :
  ApiCommand(request = fragmentMessage)
