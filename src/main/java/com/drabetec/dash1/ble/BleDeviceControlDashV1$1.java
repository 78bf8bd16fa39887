package com.drabetec.dash1.ble;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Shows messageString in a dialog with a single OK button that dismisses it.
 */
public class BleDeviceControlDashV1$1 implements Runnable {

    public final String messageString;
    public final Activity activity;
    public final BleDeviceControlDashV1 owner;

    public BleDeviceControlDashV1$1(BleDeviceControlDashV1 owner, Activity activity, String messageString) {
        this.owner = owner;
        this.activity = activity;
        this.messageString = messageString;
    }

    /**
     * This builds and shows a dialog, so it has to run on the UI thread of a live activity.
     */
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
}
