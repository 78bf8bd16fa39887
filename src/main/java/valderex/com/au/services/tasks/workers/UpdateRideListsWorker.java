/*
 * Fills a device's two ride lists. One holds the names of ride files on the dash, obtained through
 * the subclass's getDashRideFileNames. The other holds the names of ride files waiting in the
 * phone's pending directory. Both lists keep only entries that SyncRideFilesCloudWorker.isRideFile
 * accepts and store bare file names, not paths. run is final and always returns true.
 */
package valderex.com.au.services.tasks.workers;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import valderex.com.au.dao.headunit.TPDevice;
import valderex.com.au.services.IProgressUpdate;
import valderex.com.au.services.tasks.DeviceState;
import valderex.com.au.services.tasks.workers.cloud.SyncRideFilesCloudWorker;

/**
 * This is a worker that basically assigns the lists of rides on the dash and on the phone to the
 * corresponding lists on the device.
 */
public abstract class UpdateRideListsWorker extends AbstractDashWorker {
    /**
     * Returns paths of the rides on the dash; run passes null for progress.
     */
    public abstract List<String> getDashRideFileNames(IProgressUpdate progress);


    /**
     * A null or empty list sets the dash list to an empty list. Each path is trimmed, and only its
     * last name segment is stored.
     */
    public static void setRidesOnDash(List<String> localPathsToRides, TPDevice dashDevice) {
        if (localPathsToRides == null || localPathsToRides.isEmpty()) {
            dashDevice.setRidesOnDashT(new ArrayList<String>());
            return;
        }

        List<String> rideOnDashFilenames = new ArrayList<>();
        for (String path: localPathsToRides) {
            File f = new File(path.trim());
            if (SyncRideFilesCloudWorker.isRideFile(f)) {
                rideOnDashFilenames.add(f.getName());
            }
        }
        dashDevice.setRidesOnDashT(rideOnDashFilenames);
    }

    public static void setRidesOnPhone(Context context, TPDevice dashDevice) {
        File baseDir = SyncRideFilesCloudWorker.getPendingFileDir(context, dashDevice);
        // A missing pending folder, a path that is not a directory, or a listing that returns null
        // each give an empty list, so stale names are not kept.
        if (!baseDir.exists() || !baseDir.isDirectory()) {
            dashDevice.setRidesOnPhoneT(new ArrayList<String>());
            return;
        }
        File[] files = baseDir.listFiles();
        if (files == null) {
            dashDevice.setRidesOnPhoneT(new ArrayList<String>());
            return;
        }
        List<String> paths = new ArrayList<>();
        for (File f: files) {
            if (SyncRideFilesCloudWorker.isRideFile(f)) {
                paths.add(f.getName());
            }
        }
        dashDevice.setRidesOnPhoneT(paths);
    }

    @Override
    public final boolean run(Context context, DeviceState state) {
        // The dash list is set before the phone list, and both are stored on the DashIO's device.
        List<String> rideFilesOnDash = getDashRideFileNames(null);
        setRidesOnDash(rideFilesOnDash, getDashIO().device);
        setRidesOnPhone(context, getDashIO().device);
        return true;
    }
}
