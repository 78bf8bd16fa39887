/*
 * Sends a GetSetupTimeRequest with no arguments and expects a GetSetupTimeResponse back.
 */
package com.drabetec.dash2.ble.commands

import com.drabetec.dash2.ble.messages.GetSetupTimeRequest
import com.drabetec.dash2.ble.messages.GetSetupTimeResponse

class GetSetupTimeCommand()
    : ApiWithResponseCommand<GetSetupTimeResponse>(GetSetupTimeRequest())
