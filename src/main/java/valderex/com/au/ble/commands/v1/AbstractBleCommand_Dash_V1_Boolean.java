/*
 * Shared reply handling for commands whose outcome is a success flag. The first request frame goes
 * to the base constructor, subclasses add any further frames to extras, and those are returned as
 * data blobs. A status reply for this op sets result.
 */
package valderex.com.au.ble.commands.v1;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import valderex.com.au.utils.ArrayUtils;

public class AbstractBleCommand_Dash_V1_Boolean extends AbstractBleCommand_Dash_V1<Boolean> {
    public final String TAG = this.getClass().getSimpleName();

    public AbstractBleCommand_Dash_V1_Boolean(byte[] data, int opCode) {
        super(data, opCode);
    }

    /**
     * Filled by subclass constructors after super returns, with the frames after the first.
     */
    public List<byte[]> extras = new ArrayList<>();


    @Override
    public boolean onCharacteristicChanged(Boolean accumulated, UUID charUuid, byte[] reply) {
        if (isStatusMessage(reply)) {
            if (reply[3] == opCode) {
                if (accumulated == null) {
                    // Status byte 0 gives true and any other value gives false; 01 03 06 05 00
                    // with opCode 5 gives true.
                    result = reply[4] == 0;
                } else {
                    Log.i(TAG, String.format("onCharacteristicChanged Ignoring status - already have result=%s %s", accumulated.toString(), ArrayUtils.toHexString(reply)));
                }
            }else{
                Log.i(TAG, String.format("onCharacteristicChanged Ignoring status - not my op! %s", ArrayUtils.toHexString(reply)));
            }
        } else {
            Log.i(TAG, String.format("onCharacteristicChanged Ignoring message - not a status! %s", ArrayUtils.toHexString(reply)));
        }
        // Returns true for every reply, including ignored ones.
        return true;
    }

    @Override
    public List<byte[]> getDataBlobs() {
        return extras;
    }

    @Override
    public Boolean getResultWhenNoResponse() {
        // With no reply at all the command counts as failed.
        return false;
    }
}
