/*
 * Adds nothing to AbstractBleCommand; the constructor passes service, characteristic, request and
 * both flags straight through.
 */
package valderex.com.au.ble.commands;

import java.util.UUID;

import valderex.com.au.ble.AbstractBleCommand;

/**
 * Superclass for all commands to the Dash devices
 */
public abstract class AbstractBleCommand_Dash<T> extends AbstractBleCommand<T> {

    public AbstractBleCommand_Dash(UUID serviceUUID, UUID characteristicUUID, byte[] request, boolean isWriteWithResponse, boolean isNotifying) {
        super(serviceUUID, characteristicUUID, request, isWriteWithResponse, isNotifying);
    }
}
