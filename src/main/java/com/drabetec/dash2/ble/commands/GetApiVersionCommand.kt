/*
 * Sends a GetApiVersionRequest with no arguments and expects a GetApiVersionResponse back.
 */
package com.drabetec.dash2.ble.commands

import com.drabetec.dash2.ble.messages.GetApiVersionRequest
import com.drabetec.dash2.ble.messages.GetApiVersionResponse

class GetApiVersionCommand()
    : ApiWithResponseCommand<GetApiVersionResponse>(GetApiVersionRequest())
