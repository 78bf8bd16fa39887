/*
 * Mirrors the phone's cached workout directory onto the dash folder /train/cal. run lists the dash
 * files with listFiles, keys them by name and hands them to process. process uploads each cached
 * workout that is missing on the dash or differs in length, pushes the index last if it changed,
 * and deletes dash files that have no cached match. The workout sync time is saved only when
 * process succeeds.
 */
package valderex.com.au.services.tasks.workers.v1;

import android.content.Context;

import com.google.android.gms.common.util.CollectionUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import valderex.com.au.ble.commands.DashIO;
import valderex.com.au.ble.commands.v1.DashIO_V1;
import valderex.com.au.dao.headunit.TPDevice;
import valderex.com.au.dao.headunit.dash.v1.BLEFile;
import valderex.com.au.devices.DeviceManager;
import valderex.com.au.services.tasks.DeviceState;
import valderex.com.au.utils.GlobalConfig;

public class SyncWorkoutFilesDashV1Worker extends AbstractDashV1Worker {

    public SyncWorkoutFilesDashV1Worker(DashIO_V1 dashIO) {
        super(dashIO);
    }

    /**
     * Deletes the cached workouts directory if it exists; the result is always true.
     */
    public static boolean clear(Context context) {
        File dir = SyncWorkoutFilesCloudV1Worker.getCachedWorkoutsDir(context);
        if (dir.exists())
            CollectionUtils.delete(dir);
        return true;
    }

    @Override
    public boolean run(Context context, DeviceState state) {
        // Returns true without syncing when workout downloads are off and the device reports a
        // positive number of workout days.
        if (!GlobalConfig.SettingsKey.ENABLE_WORKOUT_DOWNLOADS_BOOL.getBool(context) && dashio.device.getWorkoutDays() != null && dashio.device.getWorkoutDays() > 0)
            return true;

        if (dashio.device.getRideState() == TPDevice.RideState.inride)
            return false;

        // Set after the early returns; process and writeFile build their progress trackers from
        // it.
        this.state = state;
        state.update(dashio.device, DeviceState.TaskType.workouts, null, DeviceState.TaskState.writing, 0);

        try {
            List<BLEFile> bleFiles = listFiles();
            if (bleFiles == null)
                return false;

            Iterator<BLEFile> itr = bleFiles.iterator();
            // Keyed by file name, so when two entries share a name the later one wins.
            Map<String, BLEFile> fbleFiles = new HashMap<>();
            while (itr.hasNext()) {
                BLEFile b = itr.next();
                fbleFiles.put(b.getFilename(), b);
            }

            if (process(context, fbleFiles)) {
                dashio.device.setLastWorkoutSync(System.currentTimeMillis());
                DeviceManager.SINGLETON.save();
            }
            // Returns true even when process failed; only the sync time is left unsaved.
            return true;
        } catch (Exception ex) {
            log_e(ex);
        }
        return false;
    }

    public final List<BLEFile> listFiles() {
        // Falls back to creating "cal" under /train, then to creating /train/cal from the root. If
        // any step fails the result is null, and on success the dash's current directory is
        // /train/cal.
        if (!dashio.cd("/train/cal")) {
            if (!dashio.cd("/train") || !dashio.mkdir("cal")) {
                if (!dashio.cd("/") || !dashio.mkdir("train") || !dashio.cd("train") || !dashio.mkdir("cal") || !dashio.cd("cal"))
                    return null;
            } else if (!dashio.cd("cal")) {
                return null;
            }
        }

        List<BLEFile> result = dashio.ls();
        if (result == null)
            return null;

        Iterator<BLEFile> itr = result.iterator();
        while (itr.hasNext()) {
            BLEFile f = itr.next();
            if (!FILE_FILTER.accept(f)) {
                itr.remove();
            } else {
                // Sets the path so that delete on this entry later targets /train/cal.
                f.setPath(String.format("/%s/%s", "train", "cal"));
            }
        }

        return result;
    }

    /**
     * Removes each cached name it finds from existingFiles, so whatever remains afterwards has no
     * cached copy on the phone.
     */
    public boolean process(Context context, Map<String, BLEFile> existingFiles) {
        int percent;
        BLEFile bleIndex = null;
        File cacheDirectory = SyncWorkoutFilesCloudV1Worker.getCachedWorkoutsDir(context);
        if (cacheDirectory.exists()) {
            File[] files = cacheDirectory.listFiles();
            if (files != null) {
                File androidIndex = null;

                // Process the files
                int total = files.length;
                int index = 0;

                for (File f : files) {
                    // The index does not consume a slot: with cached files [a, index.dif, b], a
                    // fills the slice 0→1 and b fills 1→2 of 3.
                    int percentStart = DeviceState.percent(index, total);
					int percentEnd = DeviceState.percent(index + 1, total);
                    state.update(DeviceState.TaskState.writing, percentStart);
                    if (f.getName().equals("index.dif")) {
                        bleIndex = existingFiles.remove(f.getName());
                        androidIndex = f;
                        continue;
                    }
                    // The index file does not advance the progress counter
                    index++;
                    // Skipped files still move the progress bar forward to the end of their slot.
                    if (!f.getName().endsWith(SyncWorkoutFilesCloudV1Worker.WORKOUT_FILE_FORMAT.mExtension) || f.getName().startsWith(".") || f.isHidden()) {
                    	state.update(DeviceState.TaskState.writing, percentEnd);
                        continue;	//skip non-workout files
                    }
                    BLEFile ble = existingFiles.remove(f.getName());
                    // Only a missing file or a length mismatch causes an upload; equal lengths
                    // count as up to date.
                    if (ble == null || ble.getLength() != f.length()) {
                        log("onDirectory - writing to dash file - %s", f.getName());
                        if (!writeFile(f, percentStart, percentEnd)) {
                            log("FAILED - writing to dash file - %s", f.getName());
                            // Returning here also skips the stale-file deletion below.
                            return false;
                        }
                    }
					state.update(DeviceState.TaskState.writing, percentEnd);
                }

                // Push the index if it changed
                if (androidIndex != null && (bleIndex == null || bleIndex.getLength() != androidIndex.length())) {
                    percent = DeviceState.percent(index, total);
                    if (!writeFile(androidIndex, percent, 100)) {
                        return false;
                    }
                }
            }

            // Runs only when the cache directory exists. If listing it returned null, nothing was
            // removed from the map, and every listed dash file is deleted.
            for (Map.Entry<String, BLEFile> e : existingFiles.entrySet()) {
                log("onDirectory - delete dash file - %s", e.getValue().getFilename());
                dashio.delete(e.getValue());

                // Delete the DMD for the file.
                dashio.delete(".".concat(e.getValue().toString()).concat(".dmd"));
            }
        }

        return true;
    }

    /**
     * Accepts index.dif, plus files not starting with a dot that carry the workout format's
     * extension.
     */
    public static final DashIO_V1.BleFilenameFilter FILE_FILTER = new DashIO_V1.BleFilenameFilter() {
        @Override
        public boolean accept(BLEFile file) {
            return file.getFilename().equals("index.dif") || (
                    !file.getFilename().startsWith(".") &&
                            file.getFilename().endsWith(SyncWorkoutFilesCloudV1Worker.WORKOUT_FILE_FORMAT.mExtension));
        }
    };

    /**
     * Uploads to /train/cal under the local file name, reporting progress from s to e.
     */
    public final boolean writeFile(File f, int s, int e) {
        return dashio.upload("/train/cal/".concat(f.getName()), f, DashIO.getProgressTracker(state, null, DeviceState.TaskState.writing, s, e));
    }
}
