/*
 * Wraps an AntScannerMessage built from timeUnits as a request that expects an
 * AntScannerResponseMessage reply.
 */
package com.drabetec.smartbike.ble.commands

import com.drabetec.smartbike.ble.messages.AntScannerMessage
import com.drabetec.smartbike.ble.messages.AntScannerResponseMessage

class AntScannerCommand(timeUnits: Int) :
  ApiWithResponseCommand<AntScannerResponseMessage>(
    request = AntScannerMessage(timeUnits)
  )
