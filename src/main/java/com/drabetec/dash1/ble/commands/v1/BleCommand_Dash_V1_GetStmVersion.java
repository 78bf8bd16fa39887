/*
 * Requests version data with [1, 1, 0x08] and parses an eight-byte reply whose byte 2 is 8.
 */
package com.drabetec.dash1.ble.commands.v1;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

import valderex.com.au.utils.ArrayUtils;

public class BleCommand_Dash_V1_GetStmVersion extends AbstractBleCommand_Dash_V1<StmVersions> {
    public final String toString;

	public BleCommand_Dash_V1_GetStmVersion() {
		super(new byte[] { 0x01, ArrayUtils.uint8(1), 0x08 }, 0x08);
		toString = String.format("get stm version");
		String.format(toString);
	}

	@Override
	public boolean onCharacteristicChanged(StmVersions result, UUID characteristic, byte[] value) {
		// Any eight-byte frame installs a new StmVersions as the result, but only one with byte 2
		// equal to 8 fills it and ends the command; e.g. bytes 3 to 7 of 2, 1, 4, 3, 5 give api 2,
		// version "1.4.3", stm 5, and bytes over 0x7F print negative.
		if (value.length == 8) {
			result = new StmVersions();
			this.result = result;
			if (value.length == 8 && value[2] == 8) {
				result.api = value[3];
				result.stm = value[7];
				result.version = String.format("%d.%d.%d", value[4], value[5], value[6]);
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return toString;
	}

	@Override
	public StmVersions getResult(BluetoothGattCharacteristic characteristic) {
		return null;
	}

}
