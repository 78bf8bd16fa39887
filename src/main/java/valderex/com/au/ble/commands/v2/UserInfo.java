/*
 * Holds a user identity as a domain and a numeric id, joined with an underscore into a composite
 * string. One constructor builds the composite from its parts; the other parses a composite back
 * into its parts. Equality and hashing use only the composite string.
 */
package valderex.com.au.ble.commands.v2;

import java.util.Objects;

public class UserInfo {

    public final String mDomain;
    public final long mId;
    public final String mCompositeId;

    public UserInfo(String domain, long id) {
        mDomain = domain;
        mId = id;
        // For example, domain "abc" with id 42 gives "abc_42".
        mCompositeId = mDomain + '_' + mId;
    }

    public UserInfo(String compositeId) {
        // The composite "0" is special-cased as an empty domain with id 0.
        if (compositeId.equals("0")) {
            mDomain = "";
            mId = 0;
            mCompositeId = "0";
        } else {
            // Any other composite shorter than three characters, such as "a_", is rejected before
            // parsing.
            if (compositeId.length() < 3) {
                throw new IllegalArgumentException("Composite ID not long enough " + compositeId);
            }
            mCompositeId = compositeId;
            final int delimIndex = compositeId.indexOf(DELIMITER);
            if (delimIndex < 0) {
                throw new IllegalArgumentException(String.format("Composite ID does not have expected '%s': %s", DELIMITER, compositeId));
            }
            // "abc_42" splits into "abc" and "42". Long.decode also accepts "0x2A". With "a_b_1",
            // split[1] is "b" and decode throws NumberFormatException. With "ab_", split yields
            // one element, and split[1] throws ArrayIndexOutOfBoundsException.
            final String[] split = compositeId.split(Character.toString(DELIMITER));
            mDomain = split[0];
            mId = Long.decode(split[1]);
        }
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserInfo info = (UserInfo) o;
        return Objects.equals(mCompositeId, info.mCompositeId);
    }

    @Override public int hashCode() {
        return Objects.hash( mCompositeId);
    }

    @Override
    public String toString() {
        return "UserInfo{" + "Domain=" + mDomain
                + ", Id=" + mId
                + ", Composite=" + mCompositeId
                + '}';
    }

    private static final char DELIMITER = '_';
}
