package net.valderex.enums;

/**
 * Bits of a user route's mask; a route has a flag when (mask & flag) != 0.
 */
public enum UserRouteMask {
    /**
     * This is bit 0. A new flag needs its own unused bit, such as 2L.
     */
    favourite(1L);

    public final long flag;

    UserRouteMask(long flag) {
        this.flag = flag;
    }

    public long getFlag() {
        return flag;
    }
}
