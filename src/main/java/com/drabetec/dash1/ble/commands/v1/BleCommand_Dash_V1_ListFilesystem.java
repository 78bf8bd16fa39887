/*
 * Lists entries with the fixed command [1, 1, 2], building one BLEFile per entry until a status
 * reply ends the exchange. The collected listing becomes the result only if that status is 0.
 */
package com.drabetec.dash1.ble.commands.v1;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import valderex.com.au.dao.headunit.dash.v1.BLEFile;
import valderex.com.au.utils.ArrayUtils;

public class BleCommand_Dash_V1_ListFilesystem extends AbstractBleCommand_Dash_V1<List<BLEFile>> {
	public static final byte[] PAYLOAD = new byte[] { ArrayUtils.uint8(1), ArrayUtils.uint8(1), ArrayUtils.uint8(2) };
	public final List<BLEFile> listing = new ArrayList<BLEFile>();

	/**
	 * True while the last entry is incomplete, so the next frame goes to its addFrame instead of
	 * starting a new entry.
	 */
	public boolean continuation = false;
	public final int buildVersion;

	public BleCommand_Dash_V1_ListFilesystem(int buildVersion) {
		super(PAYLOAD, 2);
		this.buildVersion = buildVersion;
	}

	@Override
	public boolean onCharacteristicChanged(List<BLEFile> result, UUID characteristic, byte[] value) {
		if (AbstractBleCommand_Dash_V1.isStatusMessage(value)) {
			if (value[4] == 0) {
				this.result = listing;
				new StringBuilder("onCharacteristicChanged Finished. result=").append(this.listing).toString();
			}
			return true;
		}

		if (continuation) {
			if (listing.get(listing.size() - 1).addFrame(value)) {
				continuation = false;
			} else {
				continuation = true;
			}
		} else {
			// If value[1] + 2 exceeds the frame length, the entry spills into later frames, e.g.
			// 30 + 2 = 32 in a 20-byte frame.
			if (value[1] + 2 > value.length) {
				continuation = true;
			}
			listing.add(new BLEFile(value, buildVersion));
		}
		return false;

	}

	@Override
	public String toString() {
		return "ls";
	}
}
