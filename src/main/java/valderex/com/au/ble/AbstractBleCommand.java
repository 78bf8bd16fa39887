package valderex.com.au.ble;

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
 * One GATT read or write whose caller blocks on latch until a response, cancel or timeout releases
 * it. The latch counts down once only, so a command cannot be reused.
 */
public abstract class AbstractBleCommand<T> {

    /** UUID of the GATT service for which the command targets */
    public final UUID serviceUUID;

    /** UUID of characteristic for which the command targets */
    public final UUID characteristicUUID;

    /** Input (in the form of a byte array - i.e. can be null).
     * e.g. AB FF 05  or  DA AC 8B 38 35 56
     * */
    public final byte[] input;

    /** Flag that indicates whether this is a write with no response */
    public final boolean mAllowWriteNoResponse;
    /** Flag that indicates that this command will emit a response, picked up by {@link BluetoothGattCallback#onCharacteristicChanged(BluetoothGatt, BluetoothGattCharacteristic)} */
    public final boolean mHasResponse;

    /** The result of the execution of this command */
    public T result = null;
    /** Concurrent variable used to notify (un)block the creator of the command, i.e this may be running on a UI thread initially */
    public final CountDownLatch latch = new CountDownLatch(1);

    /**
     *
     * @param serviceUUID UUID of the GATT service that holds the characteristic
     * @param characteristicUUID UUID of the characteristic to target the command at
     * @param input Byte array intended to sent to the the charactic
     * @param noResponse Flag used to indicate how the data should be sent to the char (false = normal  ; true = 'write no response')
     * @param hasResponse Flag that indicates whether this command emits a response
     */
    public AbstractBleCommand(UUID serviceUUID, UUID characteristicUUID, final byte[] input, boolean noResponse, boolean hasResponse) {
        this.serviceUUID = serviceUUID;
        this.characteristicUUID = characteristicUUID;

        this.input = input;
        this.mAllowWriteNoResponse = noResponse;
        this.mHasResponse = hasResponse;
    }

    /**
     * Cancels the current command (mostly used to prevent infinite repeal).
     * Please note that this is not meant to clear all commands, just the current one
     * */
    public void cancel() {
        result = null;
        // The formatted string is built but never logged, so this line has no effect.
        String.format("Releasing latch (cancel). cmd=%s", this.getClass().getSimpleName());
        this.latch.countDown();
    }

    public T getResult() throws InterruptedException {

        while (true) {
            try {
                // Long.MAX_VALUE milliseconds is effectively unbounded. The loop only repeats if
                // await times out, and it ends on release or interrupt.
                return getResult(Long.MAX_VALUE);
            } catch (TimeoutException e) {
                // Keep waiting until the latch is released
            }
        }
    }

    /**
     * Returns the result (which may be null) of this command.
     * Should the result not be found within a defined 'time-out' window, an exception will be raised.
     * Otherwise, the latch will unblock when {@link #onCharacteristicChanged(T, UUID, byte[])} is resolved
     * @param duration the maximum time to wait
     * @throws InterruptedException if the current thread is interrupted while waiting
     * @throws TimeoutException if the maximum duration is exceeded
     * */
    public T getResult(long duration) throws InterruptedException, TimeoutException {

        if (!latch.await(duration, TimeUnit.MILLISECONDS)) {
            // On timeout the result is replaced by the fallback, which defaults to null, before
            // the exception is thrown. A later getResult call then returns that fallback once the
            // latch is released.
            result = getResultWhenNoResponse();
            throw new TimeoutException(String.format("No response for %dms", duration));
        }
        return result;
    }

    /**
     * Default method called when there is no response
     * */
    public T getResultWhenNoResponse() {
        return null;
    }

    /**
     * Returns flag that indicates whether this command has more data to send.
     * NOTE: This should overrided if this is a long-run running command
     * @return Returns true if the command has more payloads
     * */
    public boolean hasMoreDataToSend() {
        // Subclasses that build blobs on each call pay for that twice here.
        return getDataBlobs() != null && getDataBlobs().size() > 0;
    }

    /**
     * Optional method that returns a list of data blobs to send
     * */
    public List<byte[]> getDataBlobs() {
        return null;
    }

    public void onProgress() {}

    /**
     * Callback method, invoked with a characteristic
     * @deprecated Do not use, please extends {@link #onCharacteristicChanged(Object, UUID, byte[])}
     * @return Should not be implemented, always returns null
     * */
    public T getResult(BluetoothGattCharacteristic characteristic) {
        return null;
    }

    /**
     * Called when the result of the command has actually been received
     * @param result The current result
     * @param uuid The characteristic UUID that fired the message
     * @param payload The payload associated with the message
     * @return Returns true if the call has completed (i.e. set the GATT 'queue' forward), otherwise false if there are either more blobs to send, or the command should be deemed 'pending'
     * */
    public boolean onCharacteristicChanged(T result, UUID uuid, byte[] payload) {
        Log.w("BLE:Command", "onCharacteristicChanged Not overwritten, but called");
        return false;
    }

    /**
     * Callback method - do not extends/override directly, but instead {@link #onCharacteristicChanged(Object, UUID, byte[])}
     * */
    public final boolean onCharacteristicChanged(final UUID uuid, final byte[] payload) {

        // The latch is released only when the subclass reports completion. The return also reports
        // true if the command was already released, for example by cancel.
        if (onCharacteristicChanged(this.result, uuid, payload)) {
            this.latch.countDown();
        }
        return this.latch.getCount() == 0;
    }

    /**
     * Sends a payload to the charactistic defined by {@link #serviceUUID}/{@link #characteristicUUID}
     * with the value of {@link #input}
     * @param gatt The gatt object in which the characteristic is located in
     * @return Returns true if the operation was successful, otherwise false
     * */
    public boolean submit(final BluetoothGatt gatt) {

        final BluetoothGattService service = gatt.getService(this.serviceUUID);

        if (null == service) {
            String.format("Submit failed - service not found for %s", this.serviceUUID);
            return false;
        }

        final BluetoothGattCharacteristic characteristic = service.getCharacteristic(this.characteristicUUID);

        if (null == characteristic) {
            Log.w("BLE:Command", String.format("Submit failed - characteristic not found for %s", this.characteristicUUID));
            return false;
        }

        if (null != this.input) { // WRITE
            // 'Write no response' is used only while more blobs remain. A single or final write
            // uses the default acknowledged type.
            if (mAllowWriteNoResponse && hasMoreDataToSend()) {
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            } else {
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            }

            characteristic.setValue(this.input);
            // This returns true if the write was queued, not if it was delivered. Completion
            // arrives through onCharacteristicChanged.
            return gatt.writeCharacteristic(characteristic);
        } else { // READ
            return gatt.readCharacteristic(characteristic);
        }

    }

    @Override
    public String toString() {
        final StringBuilder str = new StringBuilder("AbstractBleCommand{");

        str.append("service=");

        if (this.serviceUUID.equals(BleDeviceControl.DASH_1_SERVICE_UUID)) {
            str.append("'Dash 1 Service'");
        }
        else if (this.serviceUUID.equals(BleDeviceControl.DASH_2_SERVICE_UUID)) {
            str.append("'Dash 2 Service'");
        }
        else if (this.serviceUUID.equals(BleDeviceControl.BATTERY_SERVICE_UUID)) {
            str.append("'Battery Service'");
        }
        else if (this.serviceUUID.equals(BleDeviceControl.DEVICE_INFO_SERVICE_UUID)) {
            str.append("'Device Info Service'");
        }
        else {
            str.append(this.serviceUUID.toString());
        }

        str.append(", characteristic=").append(BleDeviceControl.getCharacteristicName(this.characteristicUUID));
        str.append('}');

        return str.toString();
    }

}
