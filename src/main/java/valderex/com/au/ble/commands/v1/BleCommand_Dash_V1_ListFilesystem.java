/*
 * Lists the current directory with op 2 and collects one BLEFile per entry until a status reply
 * ends the listing. Each entry starts with a frame whose second byte gives its data length. If
 * that exceeds the frame, later frames are appended to the last entry until addFrame reports it
 * complete. listing and continuation persist across calls and are never reset.
 */
package valderex.com.au.ble.commands.v1;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import valderex.com.au.dao.headunit.dash.v1.BLEFile;
import valderex.com.au.utils.ArrayUtils;

public class BleCommand_Dash_V1_ListFilesystem extends AbstractBleCommand_Dash_V1<List<BLEFile>> {
    /**
     * Passed to every BLEFile built from a reply.
     */
    public final int buildVersion;
    public final List<BLEFile> listing = new ArrayList<>();
    public boolean continuation = false;
    public static final byte[] PAYLOAD = {
            ArrayUtils.uint8(1), // MAJOR VERSION 1
            ArrayUtils.uint8(1), // LENGTH LSB followed by..
            ArrayUtils.uint8(2),
    };

    public BleCommand_Dash_V1_ListFilesystem(int buildVersion) {
        super(PAYLOAD, 2);
        String.format("<init> " + buildVersion);
        this.buildVersion = buildVersion;
    }

    @Override
    public boolean onCharacteristicChanged(List<BLEFile> ignored, UUID charUuid, byte[] reply) {
        boolean isFinished = false;
        if (isStatusMessage(reply)) {
            byte statusCode = reply[4];
            String.format("onCharacteristicChanged isStatusMessage statusCode=" + statusCode);
            // Only status 0 sets result; any other status ends the command with result left unset.
            if (statusCode == 0) {
                result = listing;
                String.format("onCharacteristicChanged Finished. result=%s", listing);
            }
            // Any status reply finishes the command, successful or not.
            isFinished = true;
        } else {
            if (continuation) {
                // add onto previous file
                continuation = !listing.get(listing.size() - 1).addFrame(reply);
            } else {
                // not continuing - we have a new file.
                byte dataLen = reply[1];
                String.format("onCharacteristicChanged New file. len=" + dataLen);
                // new file. reply[1] says length of data in the frame for this file
                continuation = (dataLen + 2 > reply.length);
                BLEFile bleFile = new BLEFile(reply, buildVersion);
                listing.add(bleFile);
            }
        }
        return isFinished;
    }

    @Override
    public String toString() {
        return "ls";
    }
}
