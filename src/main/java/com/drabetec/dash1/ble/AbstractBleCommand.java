package com.drabetec.dash1.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Abstract base class for defining commands that can be executed on a BLE device.
 *
 * @param <T>   Return type of the command response if required
 */
public abstract class AbstractBleCommand<T> {

    /**
     * Looked up on the gatt at submit time. It must be non-null because toString calls equals on
     * it.
     */
    public final UUID serviceUUID;
    public final UUID characteristicUUID;
    /**
     * A null input makes submit issue a read. Any other value is written to the characteristic.
     */
    public final byte[] input;
    public final boolean mAllowWriteNoResponse;
    public final boolean mHasResponse;

    /**
     *  The result stored locally after {#onCharacteristicChanged} was called
     */
    public T result = null;

    /**
     * The latch that subscribers are waiting to be released from
     */
    public final CountDownLatch latch = new CountDownLatch( 1 );

    /**
     * The hasResponse flag is only stored here. Nothing in this class reads it.
     */
    public AbstractBleCommand(UUID serviceUUID, UUID characteristicUUID, byte[] input, boolean allowWriteNoResponse, boolean hasResponse) {
        this.serviceUUID = serviceUUID;
        this.characteristicUUID = characteristicUUID;
        this.input = input;
        this.mAllowWriteNoResponse = allowWriteNoResponse;
        this.mHasResponse = hasResponse;
    }

    /**
     * Submit this command method to the given "gatt".
     *
     * @param gatt
     * @return  whether the given gatt operation was successfully submitted for remote execution
     */
    public boolean submit(BluetoothGatt gatt) {

        // grab the relevant service
        BluetoothGattService service = gatt.getService( serviceUUID );
        if ( service == null ) {
            String.format( "Submit failed - service not found for %s", serviceUUID );
            return false;
        }

        // grab the relevant characteristic
        BluetoothGattCharacteristic characteristic = service.getCharacteristic( characteristicUUID );
        if ( characteristic == null ) {
            final String message = String.format( "Submit failed - characteristic not found for %s", characteristicUUID );
            Log.w( "BLE:Command", message );
            return false;
        }

        // check whether we have a write operation
        if ( null != input ) {
            // A no-response write is used only when the subclass allows it and getDataBlobs still
            // holds data. Every other write uses the default type, which waits for the device's
            // acknowledgement.
            if ( mAllowWriteNoResponse && hasMoreDataToSend() ) {
                characteristic.setWriteType( BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE );
            }
            else {
                characteristic.setWriteType( BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT );
            }

            // store the input data into the characteristic
            characteristic.setValue( input );

            // This only reports whether the write was queued. The outcome arrives later, when the
            // latch is released.
            final boolean operationSubmitted = gatt.writeCharacteristic(characteristic);
            return  operationSubmitted;
        }
        else {
            // submit the given "gatt" for remote read execution
            return gatt.readCharacteristic( characteristic );
        }
    }

    /**
     * Method called by a subclass to indicate that the given "data" is now available
     *
     * @param data data received with the given characteristic "c"
     * @param c    the characteristic that changed
     * @return     true if the relevant activity has been handled, false for further processing of the activity
     */
    public boolean onCharacteristicChanged( T data, UUID c, byte[] d ) {
        // The base returns false so that the caller keeps handling the notification itself.
        Log.w( "BLE:Command", "onCharacteristicChanged Not overwritten, but called");
        return false;
    }

    /**
     * Called by the device control with a notification; releases the latch once the subclass
     * reports completion, and returns whether the command is finished.
     */
    public final boolean onCharacteristicChanged( final UUID uuid, final byte[] payload ) {
        if ( onCharacteristicChanged( this.result, uuid, payload ) ) {
            this.latch.countDown();
        }
        return this.latch.getCount() == 0;
    }

    /**
     * Called by the device control after each further data blob has been submitted.
     */
    public void onProgress() {}

    /**
     * Method that returns the requested data from the given gatt characteristic "c"
     *
     * @param c
     * @return
     */
    public T getResult( BluetoothGattCharacteristic c ) {
        // The base yields null, so commands that do not override this produce a null result.
        return null;
    }

    /**
     * Method that gets the result that should be stored when the command did not generate a response
     *
     * @return
     */
    public T getResultWhenNoResponse() {
        return null;
    }

    /**
     * Method to be called when the command is able to cleans up and to notify the callbacks that
     * the command is finished with an empty result.
     */
    public void cancel() {
        // The result is cleared before the latch is released, so waiters wake up to a null result.
        // Counting down a latch that is already released has no effect.
        result = null;
        String.format( "Releasing latch (cancel). cmd=%s", getClass().getSimpleName() );
        latch.countDown();
    }

    /**
     * Timeouts are swallowed and the wait restarts. Only a latch release or an interrupt ends this
     * call.
     */
    public T getResult( ) throws InterruptedException {
        while ( true ) {
            try {
                // Long.MAX_VALUE milliseconds is effectively an unbounded wait.
                return getResult( Long.MAX_VALUE ); // the 'result' may be null..
            } catch (TimeoutException e) {
            }
        }
    }
    /**
     * Wait for the result of this {@link AbstractBleCommand} to become available
     * 
     * @param timeoutMilliseconds desired completion time in miliseconds.
     * @return the result that became available
     *
     * @throws InterruptedException in case an exception occurred during the wait
     * @throws TimeoutException in case the lock timed out
     */
    public T getResult( long timeoutMilliseconds ) throws InterruptedException, TimeoutException {
        // A timeout of zero or less checks the latch once without waiting.
        if ( !latch.await( timeoutMilliseconds, TimeUnit.MILLISECONDS ) ) {
            // no response arrived in time, store the result defined for a missing response
            result = getResultWhenNoResponse();

            throw new TimeoutException( String.format( "No response for %dms", timeoutMilliseconds ));
        }
        // This may be null after cancel or if no result was stored.
        return result;
    }

    /**
     * @return whether the command has more Data to send
     */
    public boolean hasMoreDataToSend() {
        // getDataBlobs is called twice, so overrides should return the same list each time.
        return ( null != getDataBlobs() && getDataBlobs().size() > 0 );
    }

    /**
     * Data blobs to be sent subsequently
     *
     * @return returns a {@code List<byte[]>} with data to be sent or null
     */
    public List<byte[]> getDataBlobs() {
        return null;
    }

    @Override
    public String toString() {
        // Services not listed below fall back to their UUID string.
        final String characteristicString = BleDeviceControl.getCharacteristicName( characteristicUUID );

        String serviceString;
        if ( serviceUUID.equals( BleDeviceControl.DASH_1_SERVICE_UUID ) ) {
            serviceString = "'Dash 1 Service'";
        } else if ( serviceUUID.equals( BleDeviceControl.DASH_2_SERVICE_UUID ) ) {
            serviceString = "'Dash 2 Service'";
        } else if ( serviceUUID.equals( BleDeviceControl.BATTERY_SERVICE_UUID ) ) {
            serviceString = "'Battery Service'";
        } else if ( serviceUUID.equals( BleDeviceControl.DEVICE_INFO_SERVICE_UUID ) ) {
            serviceString = "'Device Info Service'";
        } else {
            serviceString = serviceUUID.toString();
        }

        return "AbstractBleCommand{" +
                "service=" + serviceString +
                ", characteristic=" + characteristicString +
                '}';
    }

}
