package valderex.com.au.ble.commands.v2;

/**
 * Dash BLE API version together with the database version returned from the device.
 * <br/>
 * The database version may carry the protobufs version after a "+" sign.
 */
public class DashApiVersion {

    public final double mBleApiVersion;
    public final int mProtobufsVersion;
    public final String mDatabaseVersion;

    public DashApiVersion(final double bleApiVersion, final String databaseVersion) {
        mBleApiVersion = bleApiVersion;
        mDatabaseVersion = databaseVersion;
        // The protobufs version follows a '+' sign. For "12+5" it is 5, and without a '+' it is 0.
        // A non-numeric suffix throws.
        String[] parts = databaseVersion.split("\\+");
        mProtobufsVersion = parts.length > 1 ? Integer.valueOf(parts[1]) : 0;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("DashApiVersion{");
        sb.append("BLE API=").append(mBleApiVersion);
        sb.append(", DB(Protos)='").append(mDatabaseVersion).append('\'');
        sb.append(", Protos=").append(mProtobufsVersion);
        sb.append('}');
        return sb.toString();
    }
}
