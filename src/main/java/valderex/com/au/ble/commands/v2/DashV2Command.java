/*
 * Base for Dash V2 commands that splits a request into packets no larger than maxPacketSize. A
 * request that fits goes out whole as the first packet. A longer one starts with a start fragment,
 * and the rest is cut into numbered middle fragments and one end fragment. Those extra fragments
 * are kept in mExtraPackets and returned by getDataBlobs, which gives null when there are none.
 */
package valderex.com.au.ble.commands.v2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import valderex.com.au.ble.BleDeviceControl;
import valderex.com.au.ble.BleDeviceControlDashV2;
import valderex.com.au.ble.commands.AbstractBleCommand_Dash;
import valderex.com.au.ble.commands.v2.messages.operations.EndSerializationLongMessageFragment;
import valderex.com.au.ble.commands.v2.messages.operations.MiddleLongMessageFragment;
import valderex.com.au.ble.commands.v2.messages.operations.StartSerializationLongMessageFragment;
import valderex.com.au.ble.commands.v2.messages.operations.request.DashV2Request;

public abstract class DashV2Command<T> extends AbstractBleCommand_Dash<T> {
    public final DashV2Request mRequest;
    public final List<byte[]> mExtraPackets;

    public DashV2Command(DashV2Request request, int maxPacketSize, boolean expectResponse) throws IOException {
        super(BleDeviceControl.DASH_2_SERVICE_UUID,
                BleDeviceControlDashV2.DASH_2_API_CHARACTERISTIC_UUID,
                request.mData.length > maxPacketSize ?
                        new StartSerializationLongMessageFragment(request.mData.length,
                                request.mData[0] & 0xff, request.mData, maxPacketSize).mData : request.mData,
                true, expectResponse
        );
        mRequest = request;
        // Prepare the remaining fragments of a long message
        byte[] messageData = mRequest.mData;
        int fragmentIndex = 1;
        int dataOffset = StartSerializationLongMessageFragment.getMaxFragmentDataSize(maxPacketSize);
        // No extra packets when the request fits in one packet or the start fragment already
        // carried all of it.
        if (messageData.length <= maxPacketSize || messageData.length - dataOffset <= 0) {
            mExtraPackets = null;
        } else {
            int maxBodyFragmentDataSize = MiddleLongMessageFragment.getMaxFragmentDataSize(maxPacketSize);
            // Middle bytes are those left after the start fragment's share and the end fragment's
            // capacity, and this count rounds their division up. Example: 100 bytes with start,
            // middle and end capacities 15, 17 and 16 leave 69 middle bytes, and 69/17 rounds up
            // to 5.
            int estimatedFragmentsCount = (messageData.length - dataOffset - EndSerializationLongMessageFragment.getMaxFragmentDataSize(maxPacketSize)) / maxBodyFragmentDataSize;
            if (estimatedFragmentsCount * maxBodyFragmentDataSize < (messageData.length - dataOffset - EndSerializationLongMessageFragment.getMaxFragmentDataSize(maxPacketSize))) {
                estimatedFragmentsCount++;
            }
            List<byte[]> packets = new ArrayList<>(estimatedFragmentsCount);
            // maxIndex is the offset where the end fragment's data begins, in the example 15 + 69
            // = 84.
            int maxIndex = dataOffset + (messageData.length - dataOffset - EndSerializationLongMessageFragment.getMaxFragmentDataSize(maxPacketSize));
            while (fragmentIndex <= estimatedFragmentsCount) {
                int maxOffset = dataOffset + maxBodyFragmentDataSize;
                // The last middle fragment is clamped at maxIndex, giving ranges 15–32, 32–49,
                // 49–66, 66–83 and 83–84 in the example.
                maxOffset = maxOffset < maxIndex ? maxOffset : maxIndex;
                byte[] fragmentData = Arrays.copyOfRange(messageData, dataOffset, maxOffset);
                packets.add(new MiddleLongMessageFragment(fragmentIndex, fragmentData).mData);
                dataOffset = maxOffset;
                ++fragmentIndex;
            }
            byte[] fragmentData = Arrays.copyOfRange(messageData, dataOffset, messageData.length);
            // The end fragment takes every remaining byte, 84–100 in the example, and the index
            // after the last middle fragment.
            packets.add(new EndSerializationLongMessageFragment(estimatedFragmentsCount + 1, fragmentData).mData);
            mExtraPackets = packets;
        }
    }

    @Override
    public List<byte[]> getDataBlobs() {
        return mExtraPackets;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("DashV2Command{");
        sb.append("Request=").append(mRequest);
        // The count includes the first packet handed to the superclass.
        sb.append(", Packets=").append(mExtraPackets != null ? 1 + mExtraPackets.size() : 1);
        sb.append(", result=").append(result);
        sb.append('}');
        return sb.toString();
    }
}
