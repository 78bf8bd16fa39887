/*
 * Lists the categories of data that a sync start or finish status can name.
 */
package valderex.com.au.ble.commands.v2;

public enum SyncType {
    ACTIVITIES,
    WORKOUTS,
    ROUTES,
    CONFIG,
    FILES,
    SHARED;
}
