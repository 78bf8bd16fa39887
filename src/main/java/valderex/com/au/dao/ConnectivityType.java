/*
 * Lists the two connectivity kinds, basic and data.
 */
package valderex.com.au.dao;

public enum ConnectivityType {
    basic,
    data
}
