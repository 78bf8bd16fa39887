/*
 * Parses an 8-byte response whose third byte is 8, taking the API number from byte 3, the STM
 * number from byte 7 and a dotted version from bytes 4 to 6. Any other response leaves the fields
 * unchanged and set returns false.
 */
package valderex.com.au.ble.commands.v1;

public class StmVersions {
    public int api = 0x00;
    public int stm = 0x00;
    public String version = null;

    public StmVersions() {

    }

    public boolean set(final byte[] response) {
        if ((response.length != 8) ||
                (response[2] != 8)) {
            return false;
        }
        api = response[3];
        stm = response[7];
        version = String.format("%d.%d.%d",
                response[4], response[5], response[6]);
        return true;
    }

    public String toString() {
        return version + " (" + stm + ") ble api=" + api;
    }
}
