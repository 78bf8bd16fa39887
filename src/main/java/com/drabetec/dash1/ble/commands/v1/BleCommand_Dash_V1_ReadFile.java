package com.drabetec.dash1.ble.commands.v1;

import android.util.Log;

import com.drabetec.link.tasks.ProgressUpdater;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import valderex.com.au.utils.ArrayUtils;

public class BleCommand_Dash_V1_ReadFile extends AbstractBleCommand_Dash_V1<Boolean> {
	/**
	 * How big is the file in bytes? -1 until the length frame arrives.
	 */
	public long filelength = -1;
	public final OutputStream out;
	public final ProgressUpdater progress;
	public final String toString;

	public volatile int lastProgress = 0;
	public long payLoadRecd = 0;
	/**
	 * This hides the parent's extras field; getDataBlobs below returns this list.
	 */
	public List<byte[]> extras = new ArrayList<byte[]>();
	public final AtomicLong totalSize = new AtomicLong(0);

	public static byte[][] getPayload(String str) {
		byte[] strBytes = str.getBytes();
		byte[] payload = new byte[3 + strBytes.length];
		payload[0] = 1;
		payload[1] = ArrayUtils.uint8(1 + strBytes.length);
		payload[2] = 3;
		for (int i = 0; i < strBytes.length; i++) {
			payload[i + 3] = strBytes[i];
		}
		return AbstractBleCommand_Dash_V1.frame(payload);
	}

	public BleCommand_Dash_V1_ReadFile(String filename, OutputStream out, final ProgressUpdater progress) {
		super(BleCommand_Dash_V1_ReadFile.getPayload(filename)[0], 3);
		byte[][] payloads = BleCommand_Dash_V1_ReadFile.getPayload(filename);
		for (int i = 1; i < payloads.length; i++) {
			extras.add(payloads[i]);
		}
		this.out = out;
		this.progress = progress;
		toString = "read " + filename;
		String.format("%s", toString);
	}

	@Override
	public List<byte[]> getDataBlobs() {
		return extras;
	}

	@Override
	public Boolean getResultWhenNoResponse() {
		return false;
	}

	/**
	 * This callback comes when file transferring via BLE.
	 */
	@Override
	public boolean onCharacteristicChanged(Boolean result, UUID characteristic, byte[] value) {
		// The frames can not be trusted to start with a status, or to only
		// contain status bytes when the first byte is an op-code

		// check for bad failure status codes
		if ((filelength < 0) && isStatusMessage(value) && value[4] != 0) {
			this.result = false;
			return true;
		}

		// The first frame gives the file length
		else if ((value[0] == 2) && filelength < 0) {
			this.filelength = ArrayUtils.uint32(value, 1);
			
			String.format("Filelength is " + filelength);
			if (progress != null) {
				progress.onStart();
			}
		}

		// Flush the file and close the stream when the file finish signal comes
		else if (payLoadRecd >= filelength && value.length == 1 && value[0] == 4) {
			String.format("File transfer complete");
			try {
				// flush is called before the null check on out, so a null stream throws here.
				out.flush();
			} catch (IOException e) {
				// noOp
			}

			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// noOp
				}
			}

			this.result = true;
			if (progress != null) {
				progress.onFinish();
			}
			return true;
		} else {
			// Write to the file and track progress.
			try {
				out.write(value);
				payLoadRecd = payLoadRecd + value.length;
				if (progress != null && filelength > 0) {
					long bytesRead = totalSize.addAndGet(value.length);
					// Example: 512 of 2048 bytes gives 25; onProgress fires only when the whole
					// percentage changes.
					int p = Double.valueOf(100.0 * (((double) bytesRead) / ((double) filelength))).intValue();
					if (lastProgress != p) {
						progress.onProgress(p);
						lastProgress = p;
					}
				}
			} catch (IOException e) {
				Log.e(BleCommand_Dash_V1_ReadFile.class.getSimpleName(), "Error in reading file", e);
				this.result = false;
				if (progress != null) {
					progress.onFinish();
				}
				return true;
			}
			// Data frames keep the command open for more frames.
			return false;
		}
		return false;
	}

	@Override
	public String toString() {
		return toString;
	}
}
