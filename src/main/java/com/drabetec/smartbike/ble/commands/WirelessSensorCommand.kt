package com.drabetec.smartbike.ble.commands

import com.drabetec.smartbike.ble.messages.NoSensor
import com.drabetec.smartbike.ble.messages.Sensor
import com.drabetec.smartbike.ble.messages.WirelessSensorMessage

/**
 * Sets, removes or gets a wireless sensor; commands that carry no sensor send none.
 */
class WirelessSensorCommand(command: WirelessSensorMessage.Command, sensor: Sensor = NoSensor)
    : ApiWithResponseCommand<WirelessSensorMessage>(WirelessSensorMessage(command, sensor))
