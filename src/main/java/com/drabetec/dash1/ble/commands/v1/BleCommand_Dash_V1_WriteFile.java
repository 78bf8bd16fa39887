/*
 * Turns one file write into a queue of byte arrays: the framed file-name command, a 0x02 entry
 * carrying the file length, the file contents in chunks of at most 20 bytes, and a final 0x04
 * entry. getDataBlobs hands the queue out as the live list while timing the transfer and reporting
 * percentage progress. onCharacteristicChanged sets the boolean result from device status
 * messages.
 */
package com.drabetec.dash1.ble.commands.v1;

import com.drabetec.link.tasks.ProgressUpdater;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import valderex.com.au.utils.ArrayUtils;

public class BleCommand_Dash_V1_WriteFile extends AbstractBleCommand_Dash_V1_Boolean {

	public static byte[][] getPayload(String filename) {
	   	// Uses the platform default charset; the array is sized by the encoded byte count.
	   	byte[] fndata = filename.getBytes();
		byte payload[]=new byte[3+fndata.length];
	   	payload[0]=ArrayUtils.uint8(0x01);
		// The length byte counts the 0x04 opcode plus the encoded name bytes, so "a.fit" gives 6.
		payload[1]=ArrayUtils.uint8(fndata.length+1);
	   	payload[2]=0x04;
	   	for(int i =0; i < fndata.length; i++) {
	   		payload[i+3]=fndata[i];
	   	}
	   	return AbstractBleCommand_Dash_V1.frame(payload);
	}
	
	public final String toString;
	public final List<byte[]> blob = new ArrayList<byte[]>();
	public long start = 0;
	public long end = 0;
	public final ProgressUpdater progress;
	public final long length;
	public final int blobCount;
	public int lastProgress = 0; 
	
	public BleCommand_Dash_V1_WriteFile(String filename, File file, ProgressUpdater transferProgressListener) {
		// Only the first framed array goes to the superclass as the command; getPayload is called
		// again below so the remaining framed arrays can join the queue.
		super(getPayload(filename)[0],4);
		length = file.length();
		toString = String.format("write %s (%d)",filename,file.length());
		String.format("%s", toString);

		this.progress = transferProgressListener;
		byte[][] p = getPayload(filename);
		for (int i = 1; i < p.length; i++) {
			blob.add(p[i]);
		}
		
		// now add the transfer init
		byte frame[] = new byte[5];
		frame[0]=0x02;
		byte[] lbytes = ArrayUtils.uint32(file.length());
		for(int i = 0; i < lbytes.length; i++) {
			frame[1+i] = lbytes[i];
		}
		blob.add(frame);
		// now add the file data contents blobs
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(file);

			// Reads 20-byte chunks and trims the last short one, so a 45-byte file yields entries
			// of 20, 20 and 5 bytes; a new array for each chunk keeps entries already queued from
			// being overwritten.
			byte[] data = new byte[20];
			int len = fin.read(data);
			while (len > 0)
			{
				if (len < 20) {
					byte[] data2 = new byte[len];
					for (int k = 0; k < len; k++) {
						data2[k] = data[k];
					}
					data = data2;
				}
				blob.add(data);
				data = new byte[20];
				len = fin.read(data);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A read failure aborts construction as an unchecked exception, while a failure on
			// close is ignored.
			throw new RuntimeException(e);
		} finally {
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException e) {
				}
			}
		}
		// now add the transfer complete
		byte frame2[] = new byte[1];
		frame2[0]=0x04;		
		blob.add(frame2);	
		
		blobCount = blob.size();
		String.format("write %s (%d) (blobs=%d)",file.getName(),file.length(),blobCount);
	}

	@Override
	public List<byte[]> getDataBlobs() {
		if (start == 0) {
			start = System.currentTimeMillis();
			if (progress!=null) {
				progress.onStart();
			}
		}	
		if (progress!=null) {
			// Progress is the share of entries already taken out of the queue, so 10 entries with
			// 4 left gives 60; it is reported only when it differs from the last value.
			int percent = (blobCount==0) ? 0 : Double.valueOf((blobCount-blob.size())/(double)blobCount*100.0).intValue();
			if (lastProgress!=percent) {
				progress.onProgress(percent);
				lastProgress = percent;
			}
			if (blob.size() == 0) {
				progress.onFinish();
			}
		}
		// end is stamped while a single entry remains, so the timing stops just before the last
		// entry is taken.
		if (blob.size() == 1) {
			end = System.currentTimeMillis();	
		}
		return blob;
	}

	@Override
	public Boolean getResultWhenNoResponse() {
		return false;
	}

	/**
	 * Gives bytes per second from the stamped times, so 4000 bytes over 2000 ms gives 2000.0.
	 */
	public Double getTransferBytesSec() {
        double dsize = Double.valueOf(length).doubleValue();
        double dtime = Double.valueOf(end - start).doubleValue() / 1000.0;
		return dsize/dtime;
	}

	
	public Long getTransferMs() {
		return end - start;
	}
	
	@Override
	public String toString() {
		return toString;
	}
	
	/**
	 * Once the queue is empty, a status message sets result to whether its fifth byte is zero.
	 * Before getDataBlobs has first run, a nonzero status sets result to false. Both of these
	 * cases return true, and anything else returns false.
	 */
	@Override
	public boolean onCharacteristicChanged(Boolean device,
			UUID characteristicUUID, byte[] data) {
		if (AbstractBleCommand_Dash_V1.isStatusMessage(data) && blob.size() == 0) {
			this.result = data[4] == 0; 
			return true;
		}
        if (start==0 && AbstractBleCommand_Dash_V1.isStatusMessage(data)) {
            if (data[4] != 0) {
                this.result = false;
                return true;
            }
         }
		return false;

	}

}
