/*
 * Controls a version-2 Dash over BLE by routing notifications from three characteristics onto
 * three dedicated handler threads. API data goes to the pending command, which may ask for the
 * command slot to be cleared. File-transfer data is appended to a pending file-response command,
 * and progress is reported. Pub/sub data is parsed by its first byte into either a short event or
 * a long-event fragment. Fragments of a long event are gathered in a shared buffer from start to
 * end, and then triggerAsyncEvent fires with the topic and the collected bytes.
 */
package valderex.com.au.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.google.android.gms.common.util.CollectionUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

import valderex.com.au.ble.commands.v2.DashV2CommandWithFileResponse;
import valderex.com.au.ble.commands.v2.GehEvent;
import valderex.com.au.ble.commands.v2.messages.events.DashV2EventMessage;
import valderex.com.au.ble.commands.v2.messages.events.EndSerializationLongEventMessageFragment;
import valderex.com.au.ble.commands.v2.messages.events.LongEventMessageFragment;
import valderex.com.au.ble.commands.v2.messages.events.MiddleLongEventMessageFragment;
import valderex.com.au.ble.commands.v2.messages.events.ShortEventMessage;
import valderex.com.au.ble.commands.v2.messages.events.StartSerializationLongEventMessageFragment;
import valderex.com.au.dao.headunit.TPDevice;
import valderex.com.au.utils.ArrayUtils;

public class BleDeviceControlDashV2 extends BleDeviceControl {
    /**
     * Notifications are dispatched by comparing their UUID against these three constants; any
     * other UUID is only logged as unhandled.
     */
    public static final UUID DASH_2_API_CHARACTERISTIC_UUID = UUID.fromString("7E0682C1-7B8F-4645-AE2A-A88D4A42E9A6");
    public static final UUID DASH_2_FILE_TRANSFER_CHARACTERISTIC_UUID = UUID.fromString("7E0682C2-7B8F-4645-AE2A-A88D4A42E9A6");
    public static final UUID DASH_2_PUB_SUB_CHARACTERISTIC_UUID = UUID.fromString("7E0682C3-7B8F-4645-AE2A-A88D4A42E9A6");

    /**
     * Each characteristic has its own handler thread. Notifications for one characteristic
     * therefore run one at a time and in arrival order, and they block neither the BLE callback
     * nor the other two streams.
     */
    public final HandlerThread mApiHandlerThread = new HandlerThread("BLE API Handler Thread");
    public final Handler mApiHandler;

    public final HandlerThread mFileHandlerThread = new HandlerThread("BLE File Handler Thread");
    public final Handler mFileHandler;

    public final HandlerThread mPubSubHandlerThread = new HandlerThread("BLE Pub/Sub Handler Thread");
    public final Handler mPubSubHandler;

    /**
     * Topic of the long event being reassembled. A start fragment sets it, and it becomes null
     * when that fragment's id is unknown; in that case the end fragment fires nothing.
     */
    public GehEvent.R_event mProcessingLongEventTopic = null;
    /**
     * Accumulates fragment payloads of the current long event. It is reset only after an end
     * fragment, so it relies on start, middle and end fragments arriving in order.
     */
    public final ByteArrayOutputStream mProcessingLongEventData = new ByteArrayOutputStream();

    public BleDeviceControlDashV2(Context context, TPDevice device, BluetoothDevice bluetoothDevice) {
        super(context, device, bluetoothDevice);

       // The version check runs before any thread is started, so a rejected device leaves no
       // threads running.
       if(device.getDashVersion() != 2) {
           throw new IllegalArgumentException("Not a Dash 2: " + device);
       }

       // Create event handler for messages received from the device
       mApiHandlerThread.start();
       // getLooper needs its thread started first, which is why each start precedes the Handler
       // that uses it.
       mApiHandler = new Handler(mApiHandlerThread.getLooper());
       mFileHandlerThread.start();
       mFileHandler = new Handler(mFileHandlerThread.getLooper());
       mPubSubHandlerThread.start();
       mPubSubHandler = new Handler(mPubSubHandlerThread.getLooper());
   }

   @Override
   public void close() {
       super.close();
       // quit stops each looper and drops messages still queued, so notifications not yet
       // processed are discarded after close.
       mApiHandlerThread.quit();
       mFileHandlerThread.quit();
       mPubSubHandlerThread.quit();
   }

    @Override
    public void handleCharacteristicChanged(BluetoothGatt mGatt, final UUID uuid, final byte[] value) {
       if(uuid.equals(DASH_2_API_CHARACTERISTIC_UUID)) {
           // When we receive data on the API characteristic, we pass the data to the pending
           // command so it can return data to the method that is waiting for a response.
           mApiHandler.post(new Runnable() {
               @Override
               public void run() {
                   AbstractBleCommand command = getPendingCommand();

                   if(command != null) {
                       // The command returns true once it has removed its observer. The slot is
                       // then cleared, so any later API data is logged as unexpected instead of
                       // reaching this command.
                       boolean observerRemoved = command.onCharacteristicChanged(uuid, value);
                       if(observerRemoved) {
                           pendingCommand.set(null);
                       }
                   } else {
                       Log.e("BleDeviceControlDashV2", String.format("Unexpected message - no command! %s:%s", ArrayUtils.toHexString(value), CollectionUtils.decode(value)));
                   }
               }
           });
       } else if(uuid.equals(DASH_2_FILE_TRANSFER_CHARACTERISTIC_UUID)) {
           mFileHandler.post(new Runnable() {
               @Override
               public void run() {
                   AbstractBleCommand command = getPendingCommand();
                   if(command != null) {
                       // Only commands that take a file response can accept these chunks; for any
                       // other command the data is logged and dropped.
                       if(command instanceof DashV2CommandWithFileResponse) {
                           DashV2CommandWithFileResponse pendingCommand = (DashV2CommandWithFileResponse) command;
                           // Each notification is one chunk: it is saved, its length is added to
                           // ML.receivedDataCount, and then onProgress runs. For example, three
                           // 20-byte chunks raise the count by 60.
                           pendingCommand.saveFileData(value);
                           pendingCommand.ML.receivedDataCount += value.length;
                           pendingCommand.onProgress();
                       } else {
                           Log.e("BleDeviceControlDashV2", String.format("Unexpected message - not a command with File Data! %s", ArrayUtils.toHexString(value)));
                       }
                   } else {
                      Log.e("BleDeviceControlDashV2", String.format("Unexpected message - no command! %s", ArrayUtils.toHexString(value)));
                   }
               }
           });
       } else if(uuid.equals(DASH_2_PUB_SUB_CHARACTERISTIC_UUID)) {
           mPubSubHandler.post(new Runnable() {
               @Override
               public void run() {
                   DashV2EventMessage msg;

                   // The first byte, masked to 0 to 255, selects the kind: 254 is a complete short
                   // event, 0 starts a long event, 255 ends one, and any other value is a middle
                   // fragment. value must hold at least one byte.
                   if((value[0]&0xFF) == 254) {
                       // short event message
                       msg = new ShortEventMessage(value);
                   } else {
                       // long event message
                       switch(value[0]&0xFF) {
                           case 0:
                               msg = new StartSerializationLongEventMessageFragment(value);
                               break;
                           case 255:
                               msg = new EndSerializationLongEventMessageFragment(value);
                               break;
                           default:
                               msg = new MiddleLongEventMessageFragment(value);
                               break;
                       }
                   }
                   onPubSubCharacteristicChanged(msg);
               }
           });
       } else {
           Log.w("BleDeviceControlDashV2", "handleCharacteristicChanged Not handled: " + uuid);
       }
    }

    /**
     * When reached through handleCharacteristicChanged this runs on the pub/sub thread, which
     * keeps the shared reassembly buffer to one thread.
     */
    public final void onPubSubCharacteristicChanged(DashV2EventMessage event) {
       if(event instanceof LongEventMessageFragment) {
           // This is a fragment of a long message. Write the fragment data to a stream, so that
           // we can reconstruct the message.
           try {
               final LongEventMessageFragment dashV2LongEventFragment =
                       (LongEventMessageFragment) event;
               // The payload is appended before the fragment kind is checked, so the start and end
               // fragments' own data are part of the event.
               mProcessingLongEventData.write(dashV2LongEventFragment.getFragmentData());
               // A start fragment sets the topic, and middle fragments only append. An end
               // fragment fires the event with every buffered byte when the topic is known, and
               // then resets the buffer whether or not a topic was known.
               if(dashV2LongEventFragment instanceof StartSerializationLongEventMessageFragment) {
                   // This is the first fragment. Look for the topic ID, to find out what kind of
                   // event it is.
                   final StartSerializationLongEventMessageFragment startSerializationEvent =
                           (StartSerializationLongEventMessageFragment) dashV2LongEventFragment;

                   final int topicId = startSerializationEvent.mTopicId;
                   // fromId gives null for an id with no known topic. The fragments are still
                   // buffered, but nothing is triggered at the end.
                   mProcessingLongEventTopic = GehEvent.R_event.fromId(topicId);
                   if(mProcessingLongEventTopic == null) {
                       Log.w("BleDeviceControlDashV2", "onPubSubCharacteristicChanged Event has unknown topic: " + topicId);
                   }
               } else if(dashV2LongEventFragment instanceof EndSerializationLongEventMessageFragment) {
                   // This is the last fragment

                   if(mProcessingLongEventTopic != null) {
                       // Trigger the event, passing in all of the data of the event
                       triggerAsyncEvent(mProcessingLongEventTopic.mId, mProcessingLongEventData.toByteArray());
                   }
                   // Clear our local stream ready for the next event
                   mProcessingLongEventData.reset();
               }
           } catch(IOException ioe) {
               // write(byte[]) is declared to throw IOException, so the exception is rethrown
               // unchecked with the message that caused it.
               throw new IllegalArgumentException("Could not decode fragment data in " + event, ioe);
           }

       } else {
           // Just a one-fragment event
           final ShortEventMessage shortEvent = (ShortEventMessage) event;
           // Anything that is not a fragment is cast to ShortEventMessage, so every other
           // DashV2EventMessage must be a short one. Its topic is null for an unknown id, and such
           // events are only logged.
           final GehEvent.R_event eventTopic = shortEvent.mTopic;
           final int topicId = shortEvent.mTopicId;

           if(eventTopic == null) {
               Log.w("BleDeviceControlDashV2", "onPubSubCharacteristicChanged Event has unknown topic: " + topicId);
           } else {
               // Trigger the event, passing in all of the data of the event
               triggerAsyncEvent(topicId, shortEvent.mMessageData);
           }
       }
    }
}
