/*
 * Declares no methods, so it acts only as a marker type.
 */
package valderex.com.au.ble;

public interface IBleDeviceListener {

}
