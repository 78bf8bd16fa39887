/*
 * Receives DeviceState snapshots; broadcast hands each listener a fresh copy, not the live object.
 */
package valderex.com.au.services.tasks;

public interface TaskStateListener {

    void onUpdate(DeviceState state);
}
