/*
 * Thirteen activity kinds; valueOf matches only these exact lowercase names.
 */
package au.com.valderex.enums;

public enum ActivityType {
    ride,
    run,
    swim,
    brick,
    xtrain,
    xcski,
    row,
    gym,
    walk,
    yoga,
    other,
    multisport,
    transition
}
