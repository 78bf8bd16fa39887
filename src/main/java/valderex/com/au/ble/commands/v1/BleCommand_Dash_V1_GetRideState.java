/*
 * Asks the dash for its ride state with op 15 and turns the matching status reply into a
 * TPDevice.RideState. Replies are filtered as in the Boolean commands: the status op byte must
 * equal 15, and only the first matching reply sets result. Other messages are logged and ignored.
 * With no response the result is unknown.
 */
package valderex.com.au.ble.commands.v1;

import android.util.Log;

import java.util.UUID;

import valderex.com.au.dao.headunit.TPDevice;
import valderex.com.au.utils.ArrayUtils;

public class BleCommand_Dash_V1_GetRideState extends AbstractBleCommand_Dash_V1<TPDevice.RideState> {

    public final String toString;

    public BleCommand_Dash_V1_GetRideState() {
        super(new byte[]{
                0x01, // MAJOR VERSION
                ArrayUtils.uint8(1), // LENGTH LSB followed by..
                15,
        }, 15);
        toString = String.format("get ride status");
        String.format(toString);
    }


    @Override
    public TPDevice.RideState getResultWhenNoResponse() {
        return TPDevice.RideState.unknown;
    }

    @Override
    public boolean onCharacteristicChanged(TPDevice.RideState accumulated, UUID charUuid, byte[] reply) {
        if (isStatusMessage(reply)) {
            if (reply[3] == opCode) {
                if (accumulated == null) {
                    // Status byte reply[4] is used as a RideState ordinal. A value outside the
                    // enum range maps to unknown.
                    TPDevice.RideState[] states = TPDevice.RideState.values();
                    // Example: reply 01 03 06 0F 02 gives states[2]; a status byte of 0xFF reads
                    // as -1 in Java and maps to unknown.
                    result = (reply[4] >= 0 && reply[4] < states.length) ? states[reply[4]] : TPDevice.RideState.unknown;
                } else {
                    Log.i("BleCommand_Dash_V1_GetRideState", String.format("onCharacteristicChanged Ignoring status - already have result=%s %s", accumulated.toString(), ArrayUtils.toHexString(reply)));
                }
            }else{
                Log.i("BleCommand_Dash_V1_GetRideState", String.format("onCharacteristicChanged Ignoring status - not my op! %s", ArrayUtils.toHexString(reply)));
            }
        } else {
            Log.i("BleCommand_Dash_V1_GetRideState", String.format("onCharacteristicChanged Ignoring message - not a status! %s", ArrayUtils.toHexString(reply)));
        }
        // Returns true for every reply, matched or ignored.
        return true;
    }

    @Override
    public String toString() {
        return toString;
    }


}
