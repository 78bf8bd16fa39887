/*
 * Base for commands answered by one status frame. The result is true when the status byte is 0,
 * false for any other status, and false when no reply comes. Subclass constructors put every frame
 * after the first into extras, which are returned as data blobs.
 */
package com.drabetec.dash1.ble.commands.v1;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import valderex.com.au.utils.ArrayUtils;

public class AbstractBleCommand_Dash_V1_Boolean extends AbstractBleCommand_Dash_V1<Boolean> {
    public final String TAG = getClass().getSimpleName();

    public List<byte[]> extras = new ArrayList<>();

    @Override
    public List<byte[]> getDataBlobs() {
        return extras;
    }

    public AbstractBleCommand_Dash_V1_Boolean(byte[] payload, int opCode) {
        super(payload, opCode);
    }

    @Override
    public Boolean getResultWhenNoResponse() {
        return false;
    }

    /**
     * Returns true for every notification, so a non-status frame or another op's status also ends
     * the command; only a matching status with no result held sets one, e.g. [1,3,6,5,0] for op 5
     * gives true and [1,3,6,5,3] gives false.
     */
    @Override
    public boolean onCharacteristicChanged(Boolean result, UUID characteristic, byte[] value) {
        // Check the op to see if it is for this command
        if (AbstractBleCommand_Dash_V1.isStatusMessage(value)) {
            if (value[3] == opCode) {
                if (result == null) {
	                // Set a pos or neg result
	                this.result = (value[4] == 0);
                } else {
                	Log.i(TAG, String.format("onCharacteristicChanged Ignoring status - already have result=%s %s", result.toString(), ArrayUtils.toHexString(value)));
                }
            } else {
            	Log.i(TAG, String.format("onCharacteristicChanged Ignoring status - not my op! %s", ArrayUtils.toHexString(value)));
            }
        } else {
        	Log.i(TAG, String.format("onCharacteristicChanged Ignoring message - not a status! %s", ArrayUtils.toHexString(value)));
        }
        // Always complete
        return true;
    }

}
