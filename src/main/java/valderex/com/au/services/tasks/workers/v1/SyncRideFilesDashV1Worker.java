/*
 * Pulls ride files from a V1 dash onto the phone and then starts the cloud upload task. run takes
 * the ride paths from the dash's journal, or the one path it was given, records them as the rides
 * on the dash, switches the dash into filesystem mode and fetches each path through
 * downloadFileFromDash. downloadFileFromDash writes into a ".progress" file and renames it only
 * after a successful transfer. The journal is deleted, the dash ride list cleared and the sync
 * time saved only when every file arrived, and filesystem mode is restored in finally. The static
 * filters choose ride files, marker files and matching directories from dash listings.
 */
package valderex.com.au.services.tasks.workers.v1;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.util.CollectionUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import valderex.com.au.api.TPClient;
import valderex.com.au.ble.commands.DashIO;
import valderex.com.au.ble.commands.v1.DashIO_V1;
import valderex.com.au.dao.headunit.TPDevice;
import valderex.com.au.dao.headunit.dash.v1.BLEFile;
import valderex.com.au.devices.DeviceManager;
import valderex.com.au.services.GlobalService;
import valderex.com.au.services.tasks.DeviceState;
import valderex.com.au.services.tasks.workers.UpdateRideListsWorker;
import valderex.com.au.services.tasks.workers.cloud.SyncRideFilesCloudWorker;
import valderex.com.au.utils.GlobalConfig;

public class SyncRideFilesDashV1Worker extends AbstractDashV1Worker {

    /**
     * When non-null, run fetches only this path and leaves the journal alone; when null, the
     * journal decides what is fetched.
     */
    public final String singleFullyQualifiedFile;

    public SyncRideFilesDashV1Worker(DashIO_V1 dashIO, String singleFullyQualifiedFile) {
        super(dashIO);
        this.singleFullyQualifiedFile = singleFullyQualifiedFile;
    }

    /**
     * Deletes this device's pending-file directory on the phone if it exists; the result is always
     * true.
     */
    public static boolean clear(Context context, TPDevice device) {
        File dir = SyncRideFilesCloudWorker.getPendingFileDir(context, device);
        if (dir.exists())
            CollectionUtils.delete(dir);
        return true;
    }

    @Override
    public boolean run(Context context, DeviceState state) {
        // Stored before the early returns because the progress trackers built in
        // downloadFileFromDash and getFilenamesFromJournal report through this field.
        this.state = state;
        if (!TPClient.SINGLETON.ready())
            return false;

        // Don't run if we are riding.
        if (dashio.device.getRideState() == TPDevice.RideState.inride)
            return false;

        // The pending count is reset here, so a failed journal read leaves 0 rather than a count
        // from an earlier run.
        state.update(dashio.device, DeviceState.TaskType.rides, null, DeviceState.TaskState.reading, 0);
        dashio.device.setPendingUploadsDash(0);

        boolean needsToSync = false;

        boolean fsSwitched = false;
        try {
            // A LinkedHashSet keeps journal order and drops repeated paths, so a ride listed twice
            // is fetched once and counted once in cnt.
            Set<String> files = new LinkedHashSet<>();

            if (singleFullyQualifiedFile == null) {
                // Pull the list of rides from journal file.
                getFilenamesFromJournal(files, 0, 10);

                dashio.device.setPendingUploadsDash(files.size());
            } else {
                // This should skip all marker files - ie only add the name of our new ride file.
                files.add(singleFullyQualifiedFile);
            }

            // Store the latest list of rides on the dash.
            UpdateRideListsWorker.setRidesOnDash(new ArrayList<>(files), dashio.device);

            // An empty list counts as success: the filesystem mode is never switched and the sync
            // time is not touched.
            if (files.size() == 0) {
                return true;
            }

            state.update(null, 5);

            // Download them one at a time, we allow the process to fail mid way - because downloads may take time.
            fsSwitched = dashio.setFilesystemMode(true, true);
            int cnt = files.size();
            int i = 0;
            int pulled = 0;
            for (String fullPath : files) {
                // Each file gets the slice from percent(i) to percent(i+1) of the 10–95 range, and
                // its download tracker fills only that slice.
                int start = DeviceState.percent(i++, cnt, 10, 95);
                int end = DeviceState.percent(i, cnt, 10, 95);
                state.update(null, start);
                if (downloadFileFromDash(context, fullPath, start, end)) {
                    needsToSync = true;
                    pulled++;
                }
                // The pending count drops for every attempted file, whether or not it arrived.
                dashio.device.decPendingUploadsDash();
            }
            state.update(null, 95);

            // Only a run where every file was pulled counts as complete; a failed download does not
            // stop the loop.
            if (pulled == cnt) {

                // A single-file run keeps the journal, so the rides it lists are still fetched by
                // a later full run.
                if (singleFullyQualifiedFile == null) {
                    // Delete the journal file so we don't re-pull the rides.
                    dashio.delete("/activities/.rde");
                }

                // Clear the list of unsynced rides
                UpdateRideListsWorker.setRidesOnDash(null, dashio.device);

                // Mark this device as synced
                dashio.device.setLastDeviceSync(System.currentTimeMillis());
                DeviceManager.SINGLETON.save();

                state.update(null, 100);
            } else {
                // A partial run is not marked synced, and the journal stays, so every listed ride
                // is attempted again next time.
                Log.w("SyncRideFilesDashV1Wrkr", String.format("Failed. Only pulled %d/%d files from Dash", pulled, files.size()));
                state.onError();
            }

            // Update the list of rides on the phone
            UpdateRideListsWorker.setRidesOnPhone(context, dashio.device);

            // A partial failure still returns true; the error reaches the caller only through
            // state.onError.
            return true;

        } catch (InterruptedException | IOException ignored) {
        } finally {
            // Normal mode is restored only if this run switched it. The cloud task is scheduled
            // even when an exception cut the loop short, as long as one file was saved.
            if (fsSwitched)
                dashio.setFilesystemMode(false, true);

            if (needsToSync)
                GlobalService.getInstance().scheduleNow("SyncRideFilesCloudTask");
        }

        // Reached only after an InterruptedException or IOException.
        return false;
    }

    /**
     * Returns false if the progress file can't be created, the transfer fails or anything throws;
     * a partial download never gets the ride's final name.
     */
    public final boolean downloadFileFromDash(Context context, String rideFile, int start, int end) {
        FileOutputStream fos = null;
        File progressFile = SyncRideFilesCloudWorker.getAndroidFile(context, dashio.device, CollectionUtils.getFilename(rideFile) + ".progress");
        boolean showMessage = false;

        try {
            // A leftover progress file from an earlier failed attempt is removed so that
            // createNewFile can succeed.
            if (progressFile.exists())
                progressFile.delete();

            progressFile.getParentFile().mkdirs();
            if (!progressFile.createNewFile())
                return false;

            String message = String.format(GlobalService.getInstance().getLanguageString(GlobalService.LanguageStringKey.sync_ride_file_toast), CollectionUtils.getFilename(rideFile));
            // Records whether a toast was shown, so finally disposes only a toast this call
            // opened.
            showMessage = dashio.showToast(message, 1, 1000);

            fos = new FileOutputStream(progressFile);

            if (dashio.download(rideFile, fos, DashIO.getProgressTracker(state, null, DeviceState.TaskState.reading, start, end))) {
                fos.flush();

                try {
                    fos.close();
                    // Nulling the stream stops finally from closing it a second time.
                    fos = null;
                } catch (IOException ignore) {
                }

                progressFile.renameTo(SyncRideFilesCloudWorker.getAndroidFile(context, dashio.device, CollectionUtils.getFilename(rideFile)));
                // Writes an empty dot-prefixed marker beside the ride file through dashio; journal
                // lines containing "/." are skipped, so markers are never fetched as rides.
                dashio.writeEmptyFile(context, getFilenameMarker(rideFile), true);

                // Quick and dirty way to quickly prevent re-download.
                if (GlobalConfig.SettingsKey.DELETE_RIDES_AFTER_SYNC_BOOL.getBool(context)) {
                    // With this setting on, the ride and its marker are removed from the dash once
                    // the local copy is in place.
                    dashio.delete(rideFile);
                    dashio.delete(getFilenameMarker(rideFile));
                }
            } else {
                progressFile.delete();
                return false;
            }

        } catch (Exception ex) {
            // The progress file is left behind here, and the next attempt deletes it first.
            Log.e(getClass().getSimpleName(), "Unexpected exception uploading dash ride file", ex);
            return false;
        } finally {
            if (showMessage)
                dashio.disposeToast();

            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignore) {
                }
            }
        }
        return true;
    }

    /**
     * Puts a dot before the file name in the same directory, e.g. "/activities/a/ride.rde" becomes
     * "/activities/a/.ride.rde".
     */
    public final String getFilenameMarker(String rideFile) {
        File file = new File(rideFile);
        return file.getParentFile().getAbsolutePath() + "/." + file.getName().trim();
    }

    /**
     * Splits the journal on any line ending and keeps non-blank lines that contain no "/." and end
     * in ".rde" or ".fit". The suffix check runs before trimming, so a line with trailing spaces
     * is dropped.
     */
    public final void getFilenamesFromJournal(Set<String> files, int start, int end) throws IOException, InterruptedException {
        // Pull the list of rides from journal file.
        String journal = dashio.read("/activities/.rde", DashIO.getProgressTracker(state, null, DeviceState.TaskState.reading, start, end));
        // A missing or blank journal adds nothing.
        if (CollectionUtils.trimToNull(journal) != null) {
            for (String fullPath : journal.split("\r\n|\r|\n")) {
                if (CollectionUtils.trimToNull(fullPath)!=null &&
                        !fullPath.contains("/.") &&
                        (fullPath.endsWith(".rde") || fullPath.endsWith(".fit"))) {
                    files.add(fullPath.trim());
                }
            }
        }
    }

    /**
     * Accepts visible .rde or .fit files whose names don't start with a dot, so marker files are
     * excluded.
     */
    public static final DashIO_V1.BleFilenameFilter RDE_FILENAME_FILTER = new DashIO_V1.BleFilenameFilter() {
        @Override
        public boolean accept(BLEFile file) {
            return !file.isHidden() &&
                    (file.getFilename().endsWith(".rde") || file.getFilename().endsWith(".fit")) &&
                    !file.getFilename().startsWith(".");
        }
    };

    /**
     * Accepts any .rde or .fit name, hidden dot-prefixed markers included.
     */
    public static final DashIO_V1.BleFilenameFilter RDE_FILENAME_FILTER_WITH_MARKERS = new DashIO_V1.BleFilenameFilter() {
        @Override
        public boolean accept(BLEFile file) {
            return ( file.getFilename().endsWith(".rde")
                    || file.getFilename().endsWith(".fit")
            );
        }
    };

    public static final DashIO_V1.BleFilenameFilter RDE_DIRECTORY_FILTER_WITH_MARKERS = new DashIO_V1.BleFilenameFilter() {
        // Matches four digits, an underscore and two digits, with an optional leading dot, e.g.
        // "1234_56" or ".1234_56".
        public final Pattern p = Pattern.compile("^\\.?[0-9]{4}_[0-9]{2}+$");
        @Override
        public boolean accept(BLEFile file) {
            if(file.isDirectory()){
                return p.matcher(file.getFilename()).matches();
            } else if (file.getFilename().startsWith(".") && file.isHidden()) {
                return p.matcher(file.getFilename()).matches();
            }
            return false;
        }
    };
}
