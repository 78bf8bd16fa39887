/*
 * Splits an input stream into MTU-sized packets for sending on the file-transfer characteristic of
 * the Dash 2 service, and computes a CRC32 over them. The public constructors first call
 * readFirstPacket to read the first packet, then chain to the private constructor. That
 * constructor reads the rest of the stream into mExtraPackets and feeds every packet into the CRC
 * in send order. onProgress turns the current size of that list into a percentage of
 * mTotalDataBlobsCount for an optional listener.
 */
package valderex.com.au.ble.commands.v2;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.zip.CRC32;

import valderex.com.au.ble.BleDeviceControl;
import valderex.com.au.ble.BleDeviceControlDashV2;
import valderex.com.au.ble.commands.AbstractBleCommand_Dash;
import valderex.com.au.services.IProgressUpdate;

public class DashV2FileTransfer extends AbstractBleCommand_Dash<Boolean>
{
	public final int mFileSize;
	public final List< byte[] > mExtraPackets;
	public final int mTotalDataBlobsCount;
	public final CRC32 mCrc;
	public IProgressUpdate progressUpdate = null;

	@Override
	public void onProgress() {
		// result in percentage
		if (progressUpdate!=null) {
			// Multiplies before dividing to keep integer precision; for example, 10 blobs with 4
			// still listed gives (10 - 4) * 100 / 10 = 60.
			int pr = ((mTotalDataBlobsCount - mExtraPackets.size()) * 100) / mTotalDataBlobsCount;
			progressUpdate.onProgress(pr);
		}
	}

	public long getCrc()
	{
		return mCrc.getValue();
	}

	@Override
	public List< byte[] > getDataBlobs()
	{
		return mExtraPackets;
	}

	@Override
	public Boolean getResultWhenNoResponse()
	{
		// useless cast but just to remind us, don't require a response
		return (Boolean) true;
	}

	public DashV2FileTransfer(InputStream inputStream, int mtu_size_bytes, IProgressUpdate listener) throws IOException {

		this(inputStream, mtu_size_bytes);
		progressUpdate = listener;
	}

	public DashV2FileTransfer(InputStream inputStream, int mtu_size_bytes) throws IOException {
		this( inputStream , mtu_size_bytes,
				// throws IOException
				readFirstPacket(inputStream , mtu_size_bytes) );
	}

	public int numberOfPackets() {
		return mExtraPackets.size() + 1;
	}

	private DashV2FileTransfer(InputStream inputStream, int mtu_size_bytes, final byte[] firstPacketData) throws IOException
	{
		super(BleDeviceControl.DASH_2_SERVICE_UUID,
				BleDeviceControlDashV2.DASH_2_FILE_TRANSFER_CHARACTERISTIC_UUID, firstPacketData , true, false);

		mCrc = new CRC32();
		mFileSize = inputStream.available();

		List< byte[] > extraPackets = new LinkedList<>();

		int byteReadCounter = mtu_size_bytes;

		// Each pass reads the smaller of available() and the MTU. The loop ends after a pass that
		// finds nothing available, and that empty array is not kept. For example, with an MTU of
		// 20 and 45 bytes left, the packets are 20, 20 and 5 bytes.
		do {

			byteReadCounter = inputStream.available();
			if( byteReadCounter < mtu_size_bytes ) {
				// read less than max mtu
				byteReadCounter = inputStream.available();
			} else {
				// read all the mtu bytes
				byteReadCounter = mtu_size_bytes;
			}

			byte[] data = new byte[byteReadCounter];

			int offset = 0;
			while (offset < byteReadCounter) {
				offset += inputStream.read(data, offset, byteReadCounter - offset);
			}

			if (data.length > 0) {
				extraPackets.add(data);
			}
		} while (byteReadCounter > 0);

		mExtraPackets = extraPackets;

		// The extra 1 counts the first packet, which the superclass holds rather than this list.
		mTotalDataBlobsCount = mExtraPackets.size() + 1;

		// The CRC covers the first packet and then the extras in list order, matching the order
		// they are sent.
		mCrc.update(firstPacketData);

		for (byte[] data : mExtraPackets)
		{
			mCrc.update(data);
		}
	}

	private static byte[] readFirstPacket(InputStream inputStream, int mtu_size_bytes) throws IOException {

		final int available = inputStream.available();

		int readCount = mtu_size_bytes;
		// When the stream holds no more than one MTU, only what is available is read, so the first
		// packet can be short or even empty.
		if( available <= mtu_size_bytes )
		{
			// less data than would fill 1 packets
			Log.w("DashV2Event" , "getFirstPacket Less data than would fill 1 packets" );
			readCount = available;
		}

		byte[] firstPacket = new byte[readCount];
		// Repeats until the first packet is full, since read may return fewer bytes than asked
		// for.
		int offset = 0;
		while (offset < firstPacket.length) {
			offset += inputStream.read(firstPacket, offset, firstPacket.length - offset);
		}
		return firstPacket;
	}

	@Override
	public String toString()
	{
		return "DashV2FileTransfer" + "{FileSize=" + mFileSize +
				", Packets=" + numberOfPackets() +
				", CRC=" + mCrc.getValue() +
				", result=" + result +
				'}';
	}

	/**
	 * A null result from the superclass is reported as false.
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
