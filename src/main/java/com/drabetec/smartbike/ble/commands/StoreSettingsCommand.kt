/*
 * Sends a fixed STORE settings message and takes no arguments.
 */
package com.drabetec.smartbike.ble.commands

import com.drabetec.smartbike.ble.messages.StoreSettingsMessage

class StoreSettingsCommand : ApiWithResponseCommand<StoreSettingsMessage>(StoreSettingsMessage(StoreSettingsMessage.Command.STORE))
