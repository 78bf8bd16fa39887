/*
 * Downloads activity (ride) files from a Dash device to the phone and marks them collected on the
 * device. run reads the device's activity change list and records which rides are on the Dash. It
 * downloads each one through downloadFileFromDash into a ".progress" file that is renamed once the
 * download succeeds. It then sends back a change set that sets collected, and deleted when the
 * user setting asks for it, together with the device's last sequence number. Only when every
 * download succeeded is that sequence number stored both in preferences and on the device record,
 * which is where getLastSync reads it. When at least one file was downloaded, the cloud upload
 * task is scheduled, even if a later step throws.
 */
package valderex.com.au.services.tasks.workers.v2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.util.CollectionUtils;
import com.drabetec.dash2.protobuf.Model;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import lombok.SneakyThrows;

import valderex.com.au.api.TPClient;
import valderex.com.au.ble.commands.DashIO;
import valderex.com.au.ble.commands.v2.DashIO_V2;
import valderex.com.au.ble.commands.v2.SyncType;
import valderex.com.au.devices.DeviceManager;
import valderex.com.au.services.GlobalService;
import valderex.com.au.services.tasks.DeviceState;
import valderex.com.au.services.tasks.workers.UpdateRideListsWorker;
import valderex.com.au.services.tasks.workers.cloud.SyncRideFilesCloudWorker;
import valderex.com.au.utils.GlobalConfig;

public class SyncRideFilesDashV2Worker extends AbstractDashV2Worker
{
    private static final String LOG_TAG = "SyncRideFilesDashV2Wrkr";

    /**
     * Ride downloads share the progress range from 10 to 90; the range below 10 covers reading the
     * change list.
     */
    private static final int MIN_RIDES_PROGRESS = 10;
    private static final int MAX_RIDES_PROGRESS = 90;

    /**
     * Holds the fallback copy of the last synced sequence number, keyed per device.
     */
    public final SharedPreferences mPrefs;

    public SyncRideFilesDashV2Worker(Context context, DashIO_V2 dashIO)
    {
        super(dashIO, SyncType.ACTIVITIES);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns false without downloading if a leftover partial file cannot be deleted, the
     * directory cannot be made or the file cannot be created. Data goes to a ".progress" name so
     * that a partial download never appears under the final name.
     */
    @SneakyThrows
    public final boolean downloadFileFromDash(Context context, String dashRideFileName, int fromProgress, int toProgress)
    {
        Log.d(LOG_TAG, "downloadFileFromDash "+dashRideFileName);

        // Both the partial and the final path come from the same helper and differ only by the
        // ".progress" suffix.
        File androidRideFile = SyncRideFilesCloudWorker.getAndroidFile(
                context, dashio.device, CollectionUtils.getFilename(dashRideFileName) + ".progress");

        Log.d(LOG_TAG, "downloadFileFromDash Saving to: "+androidRideFile);

        // Assume we failed.
        boolean success = false;

        FileOutputStream outputStream = null;

        try
        {
            // Just in case the previous download attempt left pieces behind, clean up before we start.
            if (androidRideFile.exists() && !androidRideFile.delete())
            {
                Log.i(LOG_TAG, "downloadFileFromDash Failed as could not delete existing: "+androidRideFile);

                return false;
            }

            File rideDirectory = androidRideFile.getParentFile();

            if (!rideDirectory.exists())
            {
                Log.i(LOG_TAG, "downloadFileFromDash Directory does not exist. mkdirs: "+rideDirectory);

                if (!rideDirectory.mkdirs())
                {
                    Log.i(LOG_TAG, "downloadFileFromDash Failed as could not mkdirs");

                    return false;
                }
            }

            if (!androidRideFile.createNewFile())
            {
                Log.i(LOG_TAG, "downloadFileFromDash Failed as could not delete existing: "+androidRideFile);

                return false;
            }

            outputStream = new FileOutputStream(androidRideFile);

            success = dashio.download(dashRideFileName, outputStream, DashIO.getProgressTracker(state, null, DeviceState.TaskState.reading, fromProgress, toProgress));

            if (success)
            {
                outputStream.flush();

                // The rename happens only after a successful download and flush, so the final name
                // holds complete files only.
                androidRideFile.renameTo(SyncRideFilesCloudWorker.getAndroidFile(context, dashio.device, CollectionUtils.getFilename(dashRideFileName)));
            }
            else
            {
                Log.i(LOG_TAG, "downloadFileFromDash Download failed");

                // The partial file is removed so the next attempt starts from nothing.
                androidRideFile.delete();
            }
        }
        catch (Exception exception) {
            Log.e(getClass().getSimpleName(), "Unexpected exception downloading dash ride file: " + dashRideFileName, exception);
            success = false;
        }
        finally {

            // Closing here covers the success, failure and exception paths alike.
            if (outputStream != null) {

                try {
                    outputStream.close();
                } catch (IOException exception) {
                    // We catch and ignore this exception because we will get here whether we're exiting due to success, or exception.
                    // On success, this is really not an error condition, so we don't want to report it.
                    // On failure, the exception that caused us to fail gets more meaningful reporting.
                }
            }
        }

        return success;
    }

    /**
     * The value on the device record takes precedence; the preference is the fallback, and 0 means
     * no sync has been saved. run writes both together, and only after a run with no failed
     * download.
     */
    public final long getLastSync()
    {
        Long newSyncSequenceNumber = dashio.device.getLastDeviceSyncSequenceNumber();

        if (newSyncSequenceNumber==null) {
            // Fall back to the last synced sequence number stored in mPrefs
            newSyncSequenceNumber = mPrefs.getLong(getLastSyncKey(), 0);
        }

        return newSyncSequenceNumber;
    }

    /**
     * The device MAC is appended so that each Dash keeps its own sequence number.
     */
    public final String getLastSyncKey()
    {
        return "activities.last.sync.sequence.number"+"-"+ dashio.device.getMac();
    }

    /**
     * Returns true when the API is too new or the device reports no activities, and false when the
     * client is not ready or no change list is returned. Exceptions from the sync body pass
     * through after the finally block has run.
     */
    @Override
    @SneakyThrows
    public boolean run(Context context, DeviceState state)
    {
        if (!canSyncDevice()) {
            Log.w(LOG_TAG, "Dash API is newer than app supports. Exiting.");
            return true;
        }

        this.state = state;

        if (!TPClient.SINGLETON.ready()) {
            // Don't do anything if the client is not ready.
            return false;
        }

        state.update(dashio.device, DeviceState.TaskType.rides, null, DeviceState.TaskState.reading, MIN_RIDES_PROGRESS);
        // The pending count is reset here, and decPendingUploadsDash is called once per successful
        // download.
        dashio.device.setPendingUploadsDash(0);

        boolean uploaded = false;

        try
        {
            // ========== START SYNC =========
            //
            // Return any remaining activities on dash to start
            //

            DashIO.getProgressTracker(state, null, null, 0, MIN_RIDES_PROGRESS);
            getLastSync();
            Model.Changes oldActivitiesChanges = dashio.getActivityChanges();
            Log.w(LOG_TAG, "Got changes: " + oldActivitiesChanges);

            if (oldActivitiesChanges!=null)
            {
                // Get the Dash 2 activity list
                List<Model.Activity> activitiesChanges = oldActivitiesChanges.getActivitiesList();

                // Update rides on dash
                List<String> ridesOnDash = new ArrayList<String>(CollectionUtils.toDashRideFileNames(oldActivitiesChanges));
                // Every activity listed by the device is first recorded as on the Dash; after the
                // downloads this is replaced by the failed ones only.
                UpdateRideListsWorker.setRidesOnDash(ridesOnDash, dashio.device);

                // Get last sequence number
                long lastSequenceNumber = oldActivitiesChanges.getLastSeq();
                Log.i(LOG_TAG, "Read changes until sequence number: " + lastSequenceNumber);

                Log.i(LOG_TAG, "Number of activities = " + activitiesChanges.size());

                // With nothing to collect, no sequence number is saved and uploaded stays false,
                // so no cloud task is scheduled.
                if (activitiesChanges.size() == 0) {
                    return true;
                }

                // Only delete downloaded files if preference is set
                boolean deleteDownloadedFiles = GlobalConfig.SettingsKey.DELETE_RIDES_AFTER_SYNC_BOOL.getBool(context);
                Log.i(LOG_TAG, "deleteDownloadedFiles = " + deleteDownloadedFiles);

                int ridesOnDashCount = activitiesChanges.size();
                List<Model.Activity> activityListUpdated = new LinkedList<Model.Activity>();
                List<String> dashFilesNotDownloaded = new LinkedList<String>();

                // Progress advances only for downloaded files
                int numFile = 0;
                // numFile counts successes and drives progress, while numAttempted counts tries
                // for the log; after a failed ride, the next ride reuses the same progress window.
                int numAttempted = 0;
                String filename;

                for (Model.Activity ride : activitiesChanges)
                {
                    filename = ride.getFilename();

                    int progress = DeviceState.percent(numFile, ridesOnDashCount, MIN_RIDES_PROGRESS, MAX_RIDES_PROGRESS);
                    int toProgress = DeviceState.percent(numFile+1, ridesOnDashCount, MIN_RIDES_PROGRESS, MAX_RIDES_PROGRESS);

                    // #1. Download rides on the Dash
                    numAttempted++;
                    String format = String.format("Downloading file %d/%d",
                            numAttempted, ridesOnDashCount);
                    Log.d(this.LOG_TAG, format);
                    state.update(dashio.device, DeviceState.TaskType.rides, null, null, progress);

                    if (downloadFileFromDash(context, filename, progress, toProgress))
                    { // File downloaded, update status
                        uploaded = true;
                        dashio.device.decPendingUploadsDash();
                        // Copy previous activity, just updating the collected filed.
                        // Otherwise, important attributes of the ride will be deleted, like start time,
                        //
                        Model.Activity.Builder activityUpdated = ride.toBuilder();
                        activityUpdated.setCollected(true);
                        // updatedAt is set to the current time so the device sees the entry as
                        // newer than its own.
                        activityUpdated.setDeleted(deleteDownloadedFiles);
                        activityUpdated.setUpdatedAt(System.currentTimeMillis());
                        activityListUpdated.add(activityUpdated.build());

                        // Update Progress
                        state.update(null, toProgress);

                        numFile++;
                    }
                    else
                    {
                        // File could not be downloaded, update failed list
                        Log.w(LOG_TAG, String.format("Failed download of file %d/%d: %s",
                                numAttempted,
                                ridesOnDashCount,
                                filename));

                        // Failed names are kept so that the ride lists can show them as still on
                        // the Dash.
                        dashFilesNotDownloaded.add(ride.getFilename());
                    }
                }

                // After downloading, set collected=true in Dash
                //
                Model.Changes.Builder builder = Model.Changes.getDefaultInstance().toBuilder();
                // The device's last sequence number is echoed back even when no download succeeded
                // and the activity list is empty.
                builder.setLastSeq(lastSequenceNumber);
                builder.addAllActivities(activityListUpdated);
                Model.Changes newActivitiesChanges = builder.build();

                Log.d(LOG_TAG, "Putting Changes: " + newActivitiesChanges);
                try
                {
                    dashio.putChanges(newActivitiesChanges, true);
                }
                catch (IOException e)
                {
                    // A failed write is only logged; when every download succeeded, the sequence
                    // number is still stored below.
                    Log.w(LOG_TAG,"Error while putting changes to Dash", e);
                }

                int numRidesFailed = dashFilesNotDownloaded.size();
                UpdateRideListsWorker.setRidesOnDash(dashFilesNotDownloaded, dashio.device);
                // Refreshes the phone-side ride list now that the files have been downloaded.
                UpdateRideListsWorker.setRidesOnPhone(context, dashio.device);

                // ==== END ========

                if (numRidesFailed==0)
                {
                    // Update local last sync state - the sequence number at the last successful sync
                    mPrefs.edit().putLong(getLastSyncKey(), lastSequenceNumber).apply();
                    // Both copies that getLastSync reads are updated, so they stay equal.
                    dashio.device.setLastDeviceSyncSequenceNumber(lastSequenceNumber);
                    Log.w(LOG_TAG, "Updated last activities sync sequence # to " + getLastSync());

                    // Update the last successful sync for the device
                    dashio.device.setLastDeviceSync(System.currentTimeMillis());
                    DeviceManager.SINGLETON.save();

                    state.update(null, 100);
                }
                else
                {
                    Log.w(LOG_TAG, String.format("Failed. Still %d/%d files on Dash", numRidesFailed, ridesOnDashCount));

                    // With any failure, the sequence number and last sync time stay as they were,
                    // so getLastSync keeps returning the earlier value.
                    state.onError();
                }

            }
            else {
                return false;
            }

            return true;
        }
        finally {
            // Runs on every exit from the try, so rides already downloaded are queued for the
            // cloud upload even if a later step throws.
            if (uploaded) {
                GlobalService.getInstance().scheduleNow("SyncRideFilesCloudTask");
            }
        }
    }
}
