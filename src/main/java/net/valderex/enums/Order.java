package net.valderex.enums;

/**
 * Sort direction. name() and valueOf() use these lowercase spellings, so renaming one changes its
 * string form.
 */
public enum Order {
    /**
     * The constants are lowercase, so Order.valueOf("ASC") throws IllegalArgumentException.
     */
    asc,
    desc
}
