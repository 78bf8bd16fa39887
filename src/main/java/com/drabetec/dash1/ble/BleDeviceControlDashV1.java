/*
 * Turns each notification from a Dash V1 device into one of three outcomes: an async event passed
 * to triggerAsyncEvent, a status message that is logged and may raise a debug dialog, or data
 * handed to the pending command. Async events return at once and never reach the command. A status
 * message reaches the command only when its referenced op matches the command's opCode. When the
 * command reports completion, the pending slot is cleared.
 */
package com.drabetec.dash1.ble;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;

import com.drabetec.dash1.ble.commands.v1.AbstractBleCommand_Dash_V1;
import com.drabetec.dash1.ble.commands.v1.BleCommand_Dash_V1_ListFilesystem;
import com.drabetec.dash1.ble.commands.v1.BleCommand_Dash_V1_ReadFile;
import com.drabetec.link.device.Dash1;
import com.drabetec.link.services.GlobalService;

import java.io.StringWriter;
import java.util.Locale;
import java.util.UUID;

import valderex.com.au.utils.ArrayUtils;

public class BleDeviceControlDashV1 extends BleDeviceControl {

    /**
     * The characteristics involved with the dash.
     */
    public static final UUID DASH_1_CONTROL_CHARACTERISTIC_UUID = UUID.fromString( "7e0682b1-7b8f-4645-ae2a-a88d4a42e9a6" );

    /**
     * Error codes and descriptions reported by the device
     */
    public static final SparseArray<String> ERROR_CODE_MAP = new SparseArray<>();
    static {
        // Keys are the status byte taken from byte 4 of a status message. An unlisted code maps to
        // null, and so does any byte above 0x7F, since it reads as a negative key.
        ERROR_CODE_MAP.put( 0x01, "SVC handler missing");
        ERROR_CODE_MAP.put( 0x02, "Soft device not enabled");
        ERROR_CODE_MAP.put( 0x03, "Internal error");
        ERROR_CODE_MAP.put( 0x04, "No memory");
        ERROR_CODE_MAP.put( 0x05, "Not found");
        ERROR_CODE_MAP.put( 0x06, "Not supported");
        ERROR_CODE_MAP.put( 0x07, "Invalid paramater");
        ERROR_CODE_MAP.put( 0x08, "Invalid state");
        ERROR_CODE_MAP.put( 0x09, "Invalid length");
        ERROR_CODE_MAP.put( 0x0A, "Invalid flags");
        ERROR_CODE_MAP.put( 0x0B, "Invalid data");
        ERROR_CODE_MAP.put( 0x0C, "Invalid data size");
        ERROR_CODE_MAP.put( 0x0D, "Timeout");
        ERROR_CODE_MAP.put( 0x0E, "Null pointer");
        ERROR_CODE_MAP.put( 0x0F, "Forbidden");
        ERROR_CODE_MAP.put( 0x10, "Invalid address");
        ERROR_CODE_MAP.put( 0x11, "Busy");
        ERROR_CODE_MAP.put( 0x12, "Max connection count exceeded");
        ERROR_CODE_MAP.put( 0x13, "No enough resources for operation");
        ERROR_CODE_MAP.put( 0x40, "Invalid license key");
    }

    /**
     * Constructor method
     *
     * @param pContext          the context to use for this BLE connection
     * @param pDash             the Dash related to this BLE connection
     * @param leDevice          the bluetooth device to connect to
     */
    public BleDeviceControlDashV1(Context pContext, Dash1 pDash, BluetoothDevice leDevice ) {
        super(pContext, pDash, leDevice);
    }

    /**
     * Handles a characteristic notification: async events, status messages and responses for the pending command
     */
    @Override
    public void handleCharacteristicChanged(BluetoothGatt characteristicGatt, UUID uuid, byte[] payload) {
        AbstractBleCommand cmd = getPendingCommand();

        // An async event needs at least 4 bytes, byte 0 equal to 0x01, byte 2 equal to 14, and no
        // pending ReadFile or ListFilesystem command. A null command also passes, because null
        // fails instanceof. Example: {0x01, 0x00, 14, 0x05} with no command gives event code 5.
        // While one of those two commands is pending, even a matching payload goes to that
        // command.
        boolean isAsync = !(cmd instanceof BleCommand_Dash_V1_ReadFile || cmd instanceof BleCommand_Dash_V1_ListFilesystem)
                && payload.length >= 4
                && payload[0] == 0x01
                && payload[2] == 14;

        if (isAsync) {
            final byte code = payload[3];

            String.format("handleCharacteristicChanged ASYNC message () event=%d payload=%s", code, ArrayUtils.toHexString(payload));

            // Returning here keeps events away from both status handling and the pending command.
            triggerAsyncEvent(code, payload);
            return;
        }

        // Stays -1 for non-status payloads and is only compared when isStatusOp is true.
        byte cmdCode = -1;

        boolean isStatusOp = AbstractBleCommand_Dash_V1.isStatusMessage(payload);

        if (isStatusOp) {
            // In a status message, byte 3 names the op the status refers to and byte 4 holds the
            // status code.
            cmdCode = payload[3]; // Op reference
            final byte statusCode = payload[4];

            final String op = AbstractBleCommand_Dash_V1.getOpByName(cmdCode);
            // An unknown code gives null, which the log prints as 'Unknown'.
            AbstractBleCommand_Dash_V1.StatusCode status = AbstractBleCommand_Dash_V1.StatusCode.fromCode(statusCode);

            Log.i("BleDeviceControlDashV1", String.format("handleCharacteristicChanged BLE status - %s %s - %s", op, statusCode + ":'" + (null != status ? status.mDebugMessage : "'Unknown'") + '\'', ArrayUtils.toHexString(payload)));

            // The error report is skipped when the status byte is 0 or the referenced op is 15 or
            // 11. Example: payload[3]=11 with payload[4]=0x09 gives false.
            boolean showErrorDialogue = !(payload[4] == 0 || payload[3] == 15 || payload[3] == 11);

            if (showErrorDialogue) {
                // With no foreground activity, the error is neither logged nor shown.
                final Activity activity = GlobalService.getInstance().getForegroundActivity();
                if (null != activity) {
                    StringWriter strw = new StringWriter();

                    strw.append("An error has been detected on the BLE connection.\n\n");
                    strw.append("Reference op: ").append(AbstractBleCommand_Dash_V1.getOpByName(payload[3])).append("\n\n");
                    // An unlisted code prints as the word null beside its numeric value.
                    strw.append("Error code: " + ERROR_CODE_MAP.get(payload[4]) + " (" + payload[4] + ")\n\n");

                    AbstractBleCommand pendingCommand = getPendingCommand();
                    if (null != pendingCommand) {
                        strw.append("Pending cmd: " + pendingCommand.toString() + "\n\n");
                    }

                    final String messageString = strw.toString();
                    Log.e("BleDeviceControlDashV1", "BLE error message: " + messageString);

                    // The message is logged in every case, but the dialog appears only when the
                    // enable_debug preference is true, and it defaults to false.
                    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                    if (sp.getBoolean("enable_debug", false)) {
                        // Android dialogs must be built and shown on the UI thread, so the work is
                        // posted to the activity.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setTitle("BLE error message");
                                builder.setMessage(messageString);
                                builder.setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                dialog.dismiss();
                                            }
                                        });
                                builder.create().show();
                            }
                        });
                    }
                }
            }
        }

        if (null != cmd) {
            if (cmd instanceof AbstractBleCommand_Dash_V1) {
                // A status for another op means the pending command is still waiting for its own
                if (isStatusOp && cmdCode != ((AbstractBleCommand_Dash_V1) cmd).opCode) {
                    Log.w("BleDeviceControlDashV1", "handleCharacteristicChanged " + String.format("Unexpected message - status for another command! %s (Current command=%s)", ArrayUtils.toHexString(payload), cmd));
                    return;
                }

                try {
                    // The base method counts down the latch when the subclass handler returns
                    // true, and reports true once the count is zero, which is also the case after
                    // cancel. Only then is the slot cleared, so partial responses keep the command
                    // pending.
                    if (cmd.onCharacteristicChanged(uuid, payload)) {
                        this.pendingCommand.set(null);
                    }
                } catch (Exception e) {
                    // A handler exception is logged and swallowed, which leaves the command
                    // pending and its latch unreleased.
                    Log.w("BleDeviceControlDashV1", "onCharacteristicChanged " + String.format(Locale.US, "Could not process %s (Command=%s)", ArrayUtils.toHexString(payload), cmd), e);
                }
            } else {
                // Commands that do not extend AbstractBleCommand_Dash_V1, such as the battery
                // read, only get this log line.
                Log.i("BleDeviceControlDashV1", String.format("handleCharacteristicChanged Unexpected message - not for Dash V1! %s", ArrayUtils.toHexString(payload)));
            }
        } else {
            Log.i("BleDeviceControlDashV1", String.format("handleCharacteristicChanged Unexpected message - no command! %s", ArrayUtils.toHexString(payload)));
        }
    }

}
