/*
 * Mirrors the phone's cached workout files onto the Dash folder /train/cal. run lists that folder,
 * creating it when missing, and keys the entries by name for process. process uploads each local
 * workout whose Dash copy is missing or differs in length and writes index.dif last. It then
 * deletes every Dash entry that has no local counterpart. The last workout sync time is saved only
 * when process succeeds.
 */
package com.drabetec.link.tasks.tasks.workers.v1;

import android.content.Context;

import com.drabetec.dash1.ble.commands.DashIO;
import com.drabetec.dash1.ble.commands.v1.DashIO_V1;
import com.drabetec.link.device.Dash;
import com.drabetec.link.device.DeviceManager;
import com.drabetec.link.device.DeviceState;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.drabetec.utils.Utils;

import valderex.com.au.dao.headunit.dash.v1.BLEFile;
import valderex.com.au.utils.GlobalConfig;

public class SyncWorkoutFilesDashV1Worker extends AbstractDashV1Worker {

    /**
     * Keeps the index file plus visible workout files with the format's extension; dot-prefixed
     * names are dropped.
     */
    public static final DashIO_V1.BleFilenameFilter FILE_FILTER = new DashIO_V1.BleFilenameFilter() {
        @Override
        public boolean accept(BLEFile bleFile) {
            return (bleFile.getFilename().equals("index.dif") ||
                    (!bleFile.getFilename().startsWith(".") && bleFile.getFilename().endsWith(SyncWorkoutFilesCloudV1Worker.WORKOUT_FILE_FORMAT.getExtension())));
        }
    };

    public SyncWorkoutFilesDashV1Worker(DashIO_V1 dashio) {
        super(dashio);
    }

    /**
     * Returns the filtered entries of /train/cal, or null when the folder cannot be entered,
     * created or listed. Both creation paths end with cd("cal") so ls runs inside the folder.
     */
    public final List<BLEFile> listFiles()
    {
        // Change into /train/cal, creating the directories and entering "cal" when it does not exist yet
        if (dashio.cd("/train/cal") ||
                (((dashio.cd("/train") && dashio.mkdir("cal")) ||
                        (dashio.cd("/") && dashio.mkdir("train") && dashio.cd("train") && dashio.mkdir("cal")))
                        && dashio.cd("cal"))
        ) {
            List<BLEFile> files = dashio.ls();
            if (files == null)
                return null;
            for (Iterator<BLEFile> it = files.iterator(); it.hasNext(); )
            {
                BLEFile f = it.next();
                if (!FILE_FILTER.accept(f))
                {
                    it.remove();
                }else {
                    // process builds delete paths from getPath, so each kept entry gets
                    // "/train/cal" here.
                    f.setPath(String.format("/%s/%s", "train", "cal"));
                }
            }
            return files;
        }
        else
            return null;
    }

    @Override
    public boolean run(Context context, DeviceState deviceState) {

        // With workout downloads disabled and a positive workout day count on the Dash, the task
        // ends as successful without touching the Dash.
        if (!Utils.getBool(context, GlobalConfig.SettingsKey.ENABLE_WORKOUT_DOWNLOADS_BOOL) && dashio.device.getWorkoutDays() != null && dashio.device.getWorkoutDays() > 0)
            return true;

        if (dashio.device.getRideState()==Dash.RideState.IN_RIDE)
        {
            return false; // dont write workout files when in ride
        }

        state = deviceState;
        deviceState.update(dashio.device, DeviceState.TaskType.workouts, null, DeviceState.TaskState.writing, null, 0);
        try {
            List<BLEFile> calFiles = listFiles();
            if (calFiles == null)
                return false;

            // Keyed by name so process can pair local and Dash files; a repeated name keeps the
            // last entry.
            final Map<String, BLEFile> files = new HashMap<>();
            for (Iterator<BLEFile> it = calFiles.iterator(); it.hasNext(); )
            {
                BLEFile f = it.next();
                files.put(f.getFilename(), f);
            }

            // A false from process leaves the sync time unchanged, yet run still returns true;
            // only an exception or an unreachable folder returns false.
            if (process(context, files))
            {
                dashio.device.setLastWorkoutSync(System.currentTimeMillis());
                DeviceManager.getInstance().saveDevices();
            }
        } catch (Exception e) {
            log_e(e);

            return false;
        }
        return true;
    }

    public final boolean writeFile(File file, int start, int end)
    {
        return dashio.upload("/train/cal/"+file.getName(), file, DashIO.getProgressTracker(state, null, DeviceState.TaskState.writing, start, end));
    }

    /**
     * Removes each matched name from dashFiles, so what remains exists only on the Dash and is
     * deleted along with its hidden '.<name>.dmd' companion. A workout is uploaded only when the
     * Dash lacks it or the lengths differ, and the first failed upload returns false before any
     * deletion. index.dif does not advance i, so with local files [a, index.dif, b] it is written
     * last, from percent(2, 3) to 100. A missing cache directory deletes nothing; one that cannot
     * be listed deletes every Dash entry.
     */
    public boolean process(Context context, Map<String, BLEFile> dashFiles)
    {
        File fcal =  SyncWorkoutFilesCloudV1Worker.getCachedWorkoutsDir(context);
        if (fcal.exists()) {
            File[] files = fcal.listFiles();
            if (files != null) {
                int i = 0;
                File indexFile = null;
                BLEFile dashIndexFile = null;
                final int m = files.length;
                for (File f : files) {
                    int start = DeviceState.percent(i, m);
                    int end = DeviceState.percent(i + 1, m);
                    this.state.updateStateProgress(DeviceState.TaskState.writing, start);
                    if (f.getName().equals("index.dif")) {
                        // the index file is written last and is not counted in the progress
                        indexFile = f;
                        dashIndexFile = dashFiles.remove(f.getName());
                    } else if ((f.getName().endsWith(SyncWorkoutFilesCloudV1Worker.WORKOUT_FILE_FORMAT.getExtension()) && !f.getName().startsWith(".") && !f.isHidden())) {
                        BLEFile dashFile = dashFiles.remove(f.getName());
                        if (dashFile == null || dashFile.getLength() != f.length()) {
                            log("onDirectory - writing to dash file - %s", f.getName());
                            if (!writeFile(f, start, end))
                            {
                                log("FAILED - writing to dash file - %s", f.getName());
                                return false;
                            }
                        }
                        this.state.updateStateProgress(DeviceState.TaskState.writing, end);
                        i++;
                    }else{
                        this.state.updateStateProgress(DeviceState.TaskState.writing, end);
                        i++;
                    }
                }
                // The index is rewritten only when the Dash has none or its length differs, and
                // only after every workout upload succeeded.
                if (indexFile != null && (dashIndexFile == null || dashIndexFile.getLength() != indexFile.length())) {
                    if (!writeFile(indexFile, DeviceState.percent(i, m), 100))
                        return false;
                }
            }
            // delete what's left over on the dash
            for (Map.Entry<String, BLEFile> entry : dashFiles.entrySet()) {
                this.log("onDirectory - delete dash file - %s", entry.getValue().getFilename());
                dashio.delete(DashIO_V1.getAbsolutePath(entry.getValue()));
                dashio.delete(entry.getValue().getPath() + "/." + entry.getValue().getFilename() + ".dmd");
            }
        }
        return true;
    }
}
