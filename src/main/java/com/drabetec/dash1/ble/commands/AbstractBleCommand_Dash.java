package com.drabetec.dash1.ble.commands;

import com.drabetec.dash1.ble.AbstractBleCommand;

import java.util.UUID;

/**
 * Abstract base class for any commands destined for the Dash BLE device
 *
 * @param <T>
 */
public abstract class AbstractBleCommand_Dash<T> extends AbstractBleCommand<T> {

    /**
     * This only forwards to the base. The read/write choice and write type are decided there from
     * input and allowWriteNoResponse.
     */
    public AbstractBleCommand_Dash(UUID serviceUUID, UUID characteristicUUID, byte[] input, boolean allowWriteNoResponse, boolean hasResponse) {
        super(serviceUUID, characteristicUUID, input, allowWriteNoResponse, hasResponse );
    }
}
