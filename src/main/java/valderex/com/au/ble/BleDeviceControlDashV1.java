/*
 * Handles notifications from a version 1 Dash device and sorts each payload into one of three
 * kinds. Async event frames go to triggerAsyncEvent. Status frames are logged and may raise a
 * debug dialog. Everything else, together with status frames for the pending command's own op, is
 * handed to the pending command. A status frame whose op differs from the pending command's op is
 * dropped, so the command stays pending. When the command reports completion, the pending slot is
 * cleared.
 */
package valderex.com.au.ble;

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

import java.io.StringWriter;
import java.util.Locale;
import java.util.UUID;

import valderex.com.au.ble.commands.v1.AbstractBleCommand_Dash_V1;
import valderex.com.au.ble.commands.v1.BleCommand_Dash_V1_ListFilesystem;
import valderex.com.au.ble.commands.v1.BleCommand_Dash_V1_ReadFile;
import valderex.com.au.dao.headunit.TPDevice;
import valderex.com.au.services.GlobalService;
import valderex.com.au.utils.ArrayUtils;

/**
 * Specific controller for a Dash v1 device
 * */
public class BleDeviceControlDashV1 extends BleDeviceControl {

    public static final UUID DASH_1_CONTROL_CHARACTERISTIC_UUID = UUID.fromString("7e0682b1-7b8f-4645-ae2a-a88d4a42e9a6");

    /**
     * Turns the status byte into readable text, and is used only in the error dialog message; a
     * code missing from the map shows as null.
     */
    public static final SparseArray<String> ERROR_CODE_MAP = new SparseArray<>();

    static {
        ERROR_CODE_MAP.put(1, "SVC handler missing");
        ERROR_CODE_MAP.put(2, "Soft device not enabled");
        ERROR_CODE_MAP.put(3, "Internal error");
        ERROR_CODE_MAP.put(4, "No memory");
        ERROR_CODE_MAP.put(5, "Not found");
        ERROR_CODE_MAP.put(6, "Not supported");
        ERROR_CODE_MAP.put(7, "Invalid paramater");
        ERROR_CODE_MAP.put(8, "Invalid state");
        ERROR_CODE_MAP.put(9, "Invalid length");
        ERROR_CODE_MAP.put(10, "Invalid flags");
        ERROR_CODE_MAP.put(11, "Invalid data");
        ERROR_CODE_MAP.put(12, "Invalid data size");
        ERROR_CODE_MAP.put(13, "Timeout");
        ERROR_CODE_MAP.put(14, "Null pointer");
        ERROR_CODE_MAP.put(15, "Forbidden");
        ERROR_CODE_MAP.put(16, "Invalid address");
        ERROR_CODE_MAP.put(17, "Busy");
        ERROR_CODE_MAP.put(18, "Max connection count exceeded");
        ERROR_CODE_MAP.put(19, "No enough resources for operation");
        ERROR_CODE_MAP.put(0x40, "Invalid license key");
    }

	/**
	 * Rejects any device whose Dash version is not 1, so this controller is never attached to
	 * another hardware revision.
	 */
	public BleDeviceControlDashV1(final Context context, final TPDevice device, final BluetoothDevice DASH_1_BT_DEVICE_V1) {
		super(context, device, DASH_1_BT_DEVICE_V1);

        if (device.getDashVersion() != 1) {
            throw new IllegalArgumentException("Not a Dash 1: " + device);
        }

	}

	/**
     * Handles a characteristic notification: async events, status messages and responses for the pending command
     * */
    @Override
    public void handleCharacteristicChanged(BluetoothGatt characteristicGatt, UUID uuid, byte[] payload) {
        // Read once, so the whole routing below uses the same pending command, even if the slot
        // changes meanwhile.
        AbstractBleCommand cmd = getPendingCommand();

        // While a file read or filesystem listing is pending, no frame counts as async, because
        // their data frames can match this pattern. Otherwise, for example, 01 xx 0E 05 raises
        // async event 5.
        boolean isAsync = !(cmd instanceof BleCommand_Dash_V1_ReadFile || cmd instanceof BleCommand_Dash_V1_ListFilesystem)
                && payload.length >= 4
                && payload[0] == 0x01
                && payload[2] == 14;

        if (isAsync) {
            final byte code = payload[3];

            String.format("handleCharacteristicChanged ASYNC message () event=%d payload=%s", code, ArrayUtils.toHexString(payload));

            triggerAsyncEvent(code, payload);
            return;
        }

        // -1 stays when the payload is not a status frame; it is only compared when isStatusOp is
        // true.
        byte cmdCode = -1;

        boolean isStatusOp = AbstractBleCommand_Dash_V1.isStatusMessage(payload);

        if (isStatusOp) {
            // Byte 3 names the op the status refers to, and byte 4 holds the status code.
            cmdCode = payload[3]; // Op reference
            final byte statusCode = payload[4];

            final String op = AbstractBleCommand_Dash_V1.getOpByName(cmdCode);
            AbstractBleCommand_Dash_V1.StatusCode status = null;
            // A linear search of the enum; when no constant matches, status stays null and
            // "'Unknown'" is logged.
            for (AbstractBleCommand_Dash_V1.StatusCode candidate : AbstractBleCommand_Dash_V1.StatusCode.values()) {
                if (candidate.mCode == statusCode) {
                    status = candidate;
                    break;
                }
            }

            Log.i("BleDeviceControlDashV1", String.format("handleCharacteristicChanged BLE status - %s %s - %s", op, statusCode + ":'" + (null != status ? status.mDebugMessage : "'Unknown'") + '\'', ArrayUtils.toHexString(payload)));

            // Alert on unexpected states
            byte opCode = payload[3];
            // A dialog is considered only for a non-zero status on an op other than 15 or 11.
            boolean showErrorDialogue =
                    // Ignore successful statuses, and ops 15 and 11
                    !(
                    payload[4] == 0 ||
                    opCode == 15 ||
                    payload[3] == 11
                    );

            // It also needs a foreground activity; without one the error is neither logged nor
            // shown.
            if (showErrorDialogue) {
                Activity activity = GlobalService.getInstance().getForegroundActivity();
                if (null != activity) {
                    StringWriter strw = new StringWriter();

                    strw.append("An error has been detected on the BLE connection.\n\n");
                    strw.append("Reference op: ").append(AbstractBleCommand_Dash_V1.getOpByName(payload[3])).append("\n\n");
                    strw.append("Error code: " + ERROR_CODE_MAP.get(payload[4]) + " (" + payload[4] + ")\n\n");

                    AbstractBleCommand pendingCommand = getPendingCommand();
                    if (null != pendingCommand) {
                        strw.append("Pending cmd: " + pendingCommand.toString() + "\n\n");
                    }

                    final String message = strw.toString();
                    Log.e("BleDeviceControlDashV1", "BLE error message: " + message);

                    // The message is always logged, but the dialog appears only when the
                    // "enable_debug" preference is true.
                    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                    final boolean debugResponses = sp.getBoolean("enable_debug", false);
                    if (debugResponses) {

                        // Dialogs must be built on the UI thread, and this handler may run on
                        // another thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
                                dlg.setTitle("BLE error message");
                                dlg.setMessage(message);
                                dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }

                                });
                                dlg.create().show();
                            }
                        });

                    }
                }
            }
        }

        final AbstractBleCommand cCmd = cmd;
        if (null != cCmd) {

            if (cCmd instanceof AbstractBleCommand_Dash_V1) {
                AbstractBleCommand_Dash_V1 ccmdV1 = (AbstractBleCommand_Dash_V1) cCmd;

                // Covering the event there is still a consumer processing a message, and a status is return for another op
                if (isStatusOp && cmdCode != ccmdV1.opCode) {
                    Log.w("BleDeviceControlDashV1", "handleCharacteristicChanged " + String.format("Unexpected message - status for another command! %s (Current command=%s)", ArrayUtils.toHexString(payload), cCmd));
                    return;
                }

                try {
                    // The two-argument onCharacteristicChanged returns true once the command's
                    // latch has reached zero; only then is the pending slot cleared.
                    if (cCmd.onCharacteristicChanged(uuid, payload)) {
                        this.pendingCommand.set(null);
                    }
                } catch (Exception e) {
                    // A command that throws while parsing is logged and stays pending, so the next
                    // frame goes to it again.
                    Log.w("BleDeviceControlDashV1", "onCharacteristicChanged " + String.format(Locale.US, "Could not process %s (Command=%s)", ArrayUtils.toHexString(payload), cCmd), e);
                }
            }
            else
            {
                // The frame is logged and dropped, because a command not built for Dash V1 is
                // never handed these payloads.
                Log.i("BleDeviceControlDashV1", String.format("handleCharacteristicChanged Unexpected message - not for Dash V1! %s", ArrayUtils.toHexString(payload)));
            }

        }
        else
        {
            Log.i("BleDeviceControlDashV1", String.format("handleCharacteristicChanged Unexpected message - no command! %s", ArrayUtils.toHexString(payload)));
        }

    }



}
