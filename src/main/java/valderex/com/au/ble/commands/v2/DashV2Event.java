/*
 * Builds a BLE command that publishes an event payload on the pub-sub characteristic of the Dash 2
 * service, splitting the payload into fragments when it is too large for one packet. The
 * constructor picks either a short message or a start fragment as the first packet and passes its
 * bytes to the superclass. It then builds any middle fragments and an end fragment into
 * mExtraPackets, which getDataBlobs hands back. getResult turns a null result into false, and
 * getResultWhenNoResponse reports true, so no response is needed.
 */
package valderex.com.au.ble.commands.v2;

import com.drabetec.dash2.protobuf.Event;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeoutException;

import valderex.com.au.ble.BleDeviceControl;
import valderex.com.au.ble.BleDeviceControlDashV2;
import valderex.com.au.ble.commands.AbstractBleCommand_Dash;
import valderex.com.au.ble.commands.v2.messages.events.EndSerializationLongEventMessageFragment;
import valderex.com.au.ble.commands.v2.messages.events.MiddleLongEventMessageFragment;
import valderex.com.au.ble.commands.v2.messages.events.ShortEventMessage;
import valderex.com.au.ble.commands.v2.messages.events.StartSerializationLongEventMessageFragment;

public class DashV2Event extends AbstractBleCommand_Dash<Boolean>
{
    public final GehEvent.R_event mTopic;

    public final List< byte[] > mExtraPackets;

    public DashV2Event(Event.UiDrawNotificationEvent event, final int mtu_size_bytes) throws IOException
    {
        this( GehEvent.R_event.R_event_draw_notification , event.toByteArray() , mtu_size_bytes );
        String.format( "Created: " + this );
    }

    public DashV2Event(final GehEvent.R_event Topic, final byte[] data, final int mtu_size_bytes) throws IOException
    {
        // If the whole payload fits within ShortEventMessage's limit for this MTU, it is sent as
        // one short message; otherwise the first packet is a start fragment holding the first part
        // of the data.
        super(BleDeviceControl.DASH_2_SERVICE_UUID, BleDeviceControlDashV2.DASH_2_PUB_SUB_CHARACTERISTIC_UUID,
                ((data.length <= ShortEventMessage.getMaxDataLength(mtu_size_bytes)) ?
                        new ShortEventMessage(Topic, data):
                        new StartSerializationLongEventMessageFragment(Topic, data, mtu_size_bytes)).mData, true,
                false);

        mTopic = Topic;

        // byteCounter is the index of the next unsent byte in data; the start fragment has already
        // taken everything before it.
        int byteCounter = StartSerializationLongEventMessageFragment.getMaxFragmentDataSize(mtu_size_bytes);

        // When nothing is left beyond the start fragment, mExtraPackets stays null; getDataBlobs
        // then returns null, and toString counts a single packet.
        if( data.length - byteCounter > 0 )
        {
            // there is data left to assign, so we create additional fragments
            int remainingBytes = data.length - byteCounter;
            // Reserves a full end fragment's share, so the middle fragments only cover the bytes
            // before it. If the payload is shorter, remainingBytes goes negative, integer division
            // gives zero middle fragments, and the end fragment takes the whole tail.
            remainingBytes -= EndSerializationLongEventMessageFragment.getMaxFragmentDataSize(mtu_size_bytes);

            int fragmentDataSize = MiddleLongEventMessageFragment.getMaxFragmentDataSize(mtu_size_bytes);
            // Worked example with start=100, middle=110, end=105 and 400 bytes: remainingBytes =
            // 300 - 105 = 195, 195/110 = 1, and the leftover raises it to 2 middle fragments
            // covering bytes 100..210 and 210..295.
            int numberOfMiddleFragments = remainingBytes / fragmentDataSize;

            if ((numberOfMiddleFragments * fragmentDataSize) < remainingBytes)
            {
                // however many times fragmentDataSize fits into remainingBytes, there is a little extra, so we need another fragment for the extra
                ++numberOfMiddleFragments;
            }

            mExtraPackets = new ArrayList<>(numberOfMiddleFragments /* exclude the first 0 packet */);
            int maxIndex = byteCounter + remainingBytes;

            for (int i = 0; i < numberOfMiddleFragments; ++i)
            {
                int endIndex = byteCounter + fragmentDataSize;
                // Clamps the final middle fragment so it stops at maxIndex, where the end
                // fragment's reserved share begins; in the example, 320 becomes 295.
                if( endIndex >= maxIndex )
                {
                    // last packet.
                    endIndex = maxIndex;
                }
                byte[] fragmentData = Arrays.copyOfRange(data, byteCounter, endIndex );

                // Middle fragments are numbered from 1, and the end fragment takes
                // numberOfMiddleFragments + 1, so the numbers run on after the first packet.
                MiddleLongEventMessageFragment fragment = new MiddleLongEventMessageFragment(i + 1, fragmentData);
                byteCounter += fragmentData.length;
                mExtraPackets.add(fragment.mData);
            }

            // the end fragment takes everything that is left
            int endIndex = data.length;

            // Takes data from byteCounter to the end. After the middles this is exactly the
            // reserved end share, or the whole tail when no middles were made.
            EndSerializationLongEventMessageFragment endFragment = new EndSerializationLongEventMessageFragment(numberOfMiddleFragments + 1, Arrays.copyOfRange(data, byteCounter, endIndex));

            mExtraPackets.add(endFragment.mData);
        }
        else
        {
            // no extra packets
            mExtraPackets = null;
        }
    }

    @Override
    public List<byte[]> getDataBlobs()
    {
        return mExtraPackets;
    }

    @Override
    public Boolean getResultWhenNoResponse()
    {
        // useless cast but just to remind us, don't require a response
        return (Boolean) true;
    }

    @Override
    public String toString()
    {
        // Packets counts the first packet plus every extra fragment.
        return "DashV2Event" + "{Topic=" + mTopic +
                ", Packets=" + (mExtraPackets == null ? 1 : 1 + mExtraPackets.size()) +
                ", result=" + result +
                '}';
    }

    /**
     * Converts a null from the superclass into false, so callers always get a non-null Boolean.
     */
    @Override
    public Boolean getResult(final long timeoutMS) throws InterruptedException, TimeoutException
    {
        Boolean r = (Boolean) super.getResult(timeoutMS);
        if (r == null)
        {
            r = false;
        }
        return r;
    }

}
