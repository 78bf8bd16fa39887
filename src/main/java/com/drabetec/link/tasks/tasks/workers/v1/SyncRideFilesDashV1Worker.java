/*
 * Pulls ride files (.rde and .fit) from a version 1 Dash into the phone's pending directory and
 * then schedules the cloud upload task. run reads the Dash journal at /activities/.rde, or takes
 * the one given path. It then mounts the Dash filesystem and calls downloadFileFromDash for each
 * entry, giving each file a share of the DeviceState progress. The journal is deleted and the sync
 * time saved only when every file came across, and the filesystem is unmounted on every exit after
 * mounting.
 */
package com.drabetec.link.tasks.tasks.workers.v1;

import android.content.Context;
import android.util.Log;

import com.drabetec.dash1.ble.commands.DashIO;
import com.drabetec.dash1.ble.commands.v1.DashIO_V1;
import com.drabetec.link.device.Dash;
import com.drabetec.link.device.Device;
import com.drabetec.link.device.DeviceManager;
import com.drabetec.link.device.DeviceState;
import com.drabetec.link.services.GlobalService;
import com.drabetec.link.tasks.tasks.workers.cloud.SyncRideFilesCloudWorker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import com.drabetec.utils.Utils;
import org.apache.commons.lang3.StringUtils;

import valderex.com.au.api.TPClient;
import valderex.com.au.dao.headunit.dash.v1.BLEFile;
import valderex.com.au.utils.GlobalConfig;

public class SyncRideFilesDashV1Worker extends AbstractDashV1Worker {

    /**
     * Accepts visible ride files only: .rde or .fit names that are neither flagged hidden nor
     * dot-prefixed, so the marker files written by downloadFileFromDash do not pass.
     */
    public static final DashIO_V1.BleFilenameFilter RDE_FILENAME_FILTER = new DashIO_V1.BleFilenameFilter()
    {
        @Override
        public boolean accept(BLEFile bleFile) {
            return !bleFile.isHidden() &&
                    (bleFile.getFilename().endsWith(".rde") || bleFile.getFilename().endsWith(".fit")) &&
                    !bleFile.getFilename().startsWith(".");
        }
    };
    /**
     * Like RDE_FILENAME_FILTER but ignores the hidden flag and the leading dot, so both rides and
     * their '.name' markers pass.
     */
    public static final DashIO_V1.BleFilenameFilter RDE_FILENAME_FILTER_WITH_MARKERS = new DashIO_V1.BleFilenameFilter()
    {
        @Override
        public boolean accept(BLEFile bleFile) {
            return (bleFile.getFilename().endsWith(".rde") || bleFile.getFilename().endsWith(".fit"));
        }
    };
    /**
     * Accepts a directory named four digits, underscore, two digits, e.g. "1234_56", or a hidden
     * entry with the same name plus a leading dot, e.g. ".1234_56"; everything else is rejected.
     */
    public static final DashIO_V1.BleFilenameFilter RDE_DIRECTORY_FILTER_WITH_MARKERS = new DashIO_V1.BleFilenameFilter() {
        public final Pattern pattern = Pattern.compile("^\\.?[0-9]{4}_[0-9]{2}+$");

        @Override
        public boolean accept(BLEFile bleFile) {
            if (bleFile.isDirectory()) {
                return pattern.matcher(bleFile.getFilename()).matches();
            }else if (bleFile.getFilename().startsWith(".") && bleFile.isHidden()) {
                return pattern.matcher(bleFile.getFilename()).matches();
            }else
                return false;
        }
    };

    /**
     * Path of one Dash ride to fetch instead of reading the journal; null means sync everything
     * the journal lists.
     */
    public final String singleFullyQualifiedFile;

    public SyncRideFilesDashV1Worker(DashIO_V1 dashio, String singleFullyQualifiedFile) {
        super(dashio);

        this.singleFullyQualifiedFile = singleFullyQualifiedFile;
    }

    /**
     * Deletes the device's whole pending ride directory on the phone, including downloads not yet
     * uploaded; the result is always true.
     */
    public static boolean clear(Context context, Device device) {
        File f = SyncRideFilesCloudWorker.getPendingFileDir(context, device);
        if (f.exists()) Utils.delete(f);

        return true;
    }

    @Override
    public boolean run(Context context, DeviceState deviceState) {
        boolean mounted = false;
        boolean filesDownloaded = false;
        this.state = deviceState;
        if (!TPClient.SINGLETON.ready())
            return false;

        if (dashio.device.getRideState()== Dash.RideState.IN_RIDE)
        {
            return false; // dont download files when in ride
        }

        deviceState.update(dashio.device, DeviceState.TaskType.rides, null, DeviceState.TaskState.reading, null,0);
        // Reset first so a single-file sync, or a failure before the journal is read, leaves the
        // pending count at zero.
        dashio.device.setPendingUploadsDash(0);
        try {
            // A LinkedHashSet drops repeated journal lines while keeping their order.
            final Set<String> localFilenames = new LinkedHashSet<String>();

            if (singleFullyQualifiedFile == null) {
                // Reading the journal reports progress from 0 to 10 percent; the download loop
                // uses 10 to 95.
                getFilenamesFromJournal(localFilenames, 0, 10);
                dashio.device.setPendingUploadsDash(localFilenames.size());
            }else{
                localFilenames.add(singleFullyQualifiedFile);
            }
            UpdateRideListsV1Worker.setRidesOnDash(new ArrayList<>(localFilenames), dashio.device);
            if (localFilenames.size() == 0)
            {
                // An empty journal counts as success; mounted and filesDownloaded are still false,
                // so the finally block does nothing.
                return true;
            }

            deviceState.updateProgress(5);

            mounted = dashio.setFilesystemMode(true, true);
            final int m = localFilenames.size();
            int i = 0;
            int pulled = 0;
            for (String localFile: localFilenames) {
                // Each file reports within its own slice of the 10 to 95 band, from percent(i, m)
                // to percent(i + 1, m).
                int start = DeviceState.percent(i, m, 10, 95);
                int end = DeviceState.percent(i + 1, m, 10, 95);

                deviceState.updateProgress(start);
                if (downloadFileFromDash(context, localFile, start, end))
                {
                    filesDownloaded = true;
                    pulled++;
                }
                // update for more files pending after download
                if (dashio.device.getPendingUploadsDash() > 0) {
                    // Decremented after every attempt, failed or not, and never below zero; in
                    // single-file mode it stays at zero.
                    dashio.device.setPendingUploadsDash(dashio.device.getPendingUploadsDash() - 1);
                }
                i++;
            }
            deviceState.updateProgress(95);
            if (pulled == m) {
                // only remove entries on success
                if (singleFullyQualifiedFile == null) {
                    // Only a journal-driven sync deletes the journal, so fetching one file does
                    // not discard the list of other rides.
                    dashio.delete("/activities/.rde");
                }
                UpdateRideListsV1Worker.setRidesOnDash(null, dashio.device);

                dashio.device.setLastDeviceSync(System.currentTimeMillis());

                DeviceManager.getInstance().saveDevices();
                deviceState.updateProgress(100);
            } else {
                // Logs how many files were pulled successfully out of the journal total.
                Log.w("SyncRideFilesDashV1Wrkr", String.format("Failed. Only pulled %d/%d files from Dash", pulled, m));
                deviceState.onError();
            }
            /// Populate the local ride list so it can be displayed on screen
            UpdateRideListsV1Worker.setRidesOnPhone(context, dashio.device);
        }
        catch (InterruptedException e) {
            // An interrupted or failed journal read returns false; the finally block still runs.
            return false;
        }
        catch (IOException e) {
            return false;
        } finally {

            // Runs after every exit once mounted, and schedules the cloud upload whenever at least
            // one file arrived, even when the sync as a whole failed.
            if (mounted)
                dashio.setFilesystemMode(false, true);
            if (filesDownloaded)
                GlobalService.getInstance().scheduleNow("SyncRideFilesCloudTask");
        }

        return true;
    }

    /**
     * Copies one Dash file into the phone's pending directory under its bare name, returning true
     * only when the transfer finished; start and end bound the progress it reports. The data goes
     * first to '<name>.progress', removing any leftover from an earlier attempt, so a cut-off
     * transfer never appears under the final name. After the rename, an empty hidden marker is
     * written beside the ride on the Dash; with the delete-after-sync setting on, both ride and
     * marker are then removed from the Dash. Any exception is logged and yields false.
     */
    public final boolean downloadFileFromDash(Context context, String rawFile, int start, int end)
    {
        boolean toastCreated = false;
        FileOutputStream fos = null;
        File f = SyncRideFilesCloudWorker.getAndroidFile(context, dashio.device, Utils.getFilename(rawFile) + ".progress");
        try {
            if (f.exists())
                f.delete();
            f.getParentFile().mkdirs();

            // False here means the file exists despite the delete above, and the download is
            // skipped.
            if (!f.createNewFile())
                return false;

            String toastMessage = String.format(GlobalService.getInstance().getLanguageString(GlobalService.LanguageStringKey.sync_ride_file_toast), Utils.getFilename(rawFile));
            toastCreated = dashio.showToast(toastMessage, 1, 1000);
            fos = new FileOutputStream(f);
            if (!dashio.download(rawFile, fos, DashIO.getProgressTracker(state, null, DeviceState.TaskState.reading, start, end))) {
                f.delete();
                return false;
            }
            fos.flush();
            try {
                fos.close();
                fos = null;
            }catch (IOException e){}

            f.renameTo(SyncRideFilesCloudWorker.getAndroidFile(context, dashio.device, Utils.getFilename(rawFile)));
            dashio.writeEmptyFile(context, getFilenameMarker(rawFile), true);
            // It worked.
            if (Utils.getBool(context, GlobalConfig.SettingsKey.DELETE_RIDES_AFTER_SYNC_BOOL)) {
                dashio.delete(rawFile);
                dashio.delete(getFilenameMarker(rawFile));
            }
            return true;
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), "Unexpected exception uploading dash ride file", e);
            return false;
        }
        finally
        {
            // Runs on every path; fos is already null after a normal close.
            if (toastCreated) dashio.disposeToast();
            if (fos != null) try{ fos.close(); fos=null;} catch (IOException e){}
        }
    }

    /**
     * Builds the path of the hidden marker file that sits beside the given ride file.
     */
    public final String getFilenameMarker(String rawFile) {
        File file = new File(rawFile);
        // Example: "/activities/1234_56/ride.rde" gives "/activities/1234_56/.ride.rde"; rawFile
        // needs a directory part for getParentFile to be non-null.
        return file.getParentFile().getAbsolutePath() + "/." + file.getName().trim();
    }

    /**
     * Gets a list of filenames which exist on the dash as last detailed in the file /activities/.rde
     * @param filenames list to populate
     * @param start percentage
     * @param end percentage
     */
    public final void getFilenamesFromJournal(Set<String> filenames, int start, int end) throws IOException, InterruptedException {
        String rde = dashio.read("/activities/.rde", DashIO.getProgressTracker(state, null, DeviceState.TaskState.reading, start, end));
        if (StringUtils.trimToNull(rde) != null) {
            // Lines may end in CRLF, CR or LF; blank lines, paths containing "/." and names not
            // ending in .rde or .fit are dropped.
            final String[] files = rde.split("\r\n|\r|\n");
            for (String file : files) {
                if (StringUtils.trimToNull(file) != null) {
                    if (!file.contains("/.")) {
                        if (file.endsWith(".rde") || file.endsWith(".fit"))
                            filenames.add(file.trim());
                    }
                }
            }
        }
    }
}
