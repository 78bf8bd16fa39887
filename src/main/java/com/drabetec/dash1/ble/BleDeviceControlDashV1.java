package com.drabetec.dash1.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.SparseArray;

import com.drabetec.link.device.Dash1;

import java.util.UUID;

/**
 * Dash control for version 1 devices. All connection handling comes from BleDeviceControl.
 */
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
        // Keys are error codes reported by the device. Codes that are not listed, such as 0x14 to
        // 0x3F, make get return null, so callers need a fallback text.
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

}
