/*
 * Asks for the ride state with the fixed command [1, 1, 0x0F]. The status byte of the matching
 * status reply is read as an index into Dash.RideState. With no reply, the result is UNKNOWN.
 */
package com.drabetec.dash1.ble.commands.v1;

import android.util.Log;

import com.drabetec.link.device.Dash;

import java.util.UUID;

import valderex.com.au.utils.ArrayUtils;

public class BleCommand_Dash_V1_GetRideState extends AbstractBleCommand_Dash_V1<Dash.RideState> {
    public final String toString;

	public BleCommand_Dash_V1_GetRideState() {
		super(new byte[] { 0x01, ArrayUtils.uint8(1), 0x0F }, 0x0F);
		toString = String.format("get ride status");
		String.format(toString);
	}

	@Override
	public Dash.RideState getResultWhenNoResponse() {
		return Dash.RideState.UNKNOWN;
	}

	@Override
	public boolean onCharacteristicChanged(Dash.RideState result, UUID characteristic, byte[] value) {
		if (AbstractBleCommand_Dash_V1.isStatusMessage(value)) {
			if (value[3] == opCode) {
				if (result == null) {
					// The status byte holds the ride state ordinal
					Dash.RideState[] states = Dash.RideState.values();
					int ordinal = value[4];
					// A byte outside the constant range maps to UNKNOWN; this includes values
					// above 0x7F, which read as negative. E.g. 2 picks the third constant.
					this.result = (ordinal >= 0 && ordinal < states.length) ? states[ordinal] : Dash.RideState.UNKNOWN;
				} else {
					Log.i("BleCommand_Dash_V1_GetRideState", String.format("onCharacteristicChanged Ignoring status - already have result=%s %s", result.toString(), ArrayUtils.toHexString(value)));
				}
			} else {
				Log.i("BleCommand_Dash_V1_GetRideState", String.format("onCharacteristicChanged Ignoring status - not my op! %s", ArrayUtils.toHexString(value)));
			}
		} else {
			Log.i("BleCommand_Dash_V1_GetRideState", String.format("onCharacteristicChanged Ignoring message - not a status! %s", ArrayUtils.toHexString(value)));
		}
		// As in the boolean base, any notification ends the command, even one that sets no result.
		return true;
	}

	@Override
	public String toString() {
		return toString;
	}

}
