/*
 * Reconciles a head unit's config files across three copies: the Dash itself over BLE, the server
 * copy, and a local working copy in app storage, and also keeps a mirror directory for the Dash
 * copy and one for the server copy. run works in a fixed order: it loads the server file list into
 * mRemoteFileMap, then syncs stages_config.bin, then the activity index with its profiles, then
 * sensor_index.bin, updating progress from 0 to 90 as it goes. For each file, syncFile compares
 * the copies by length, MD5 and timestamps to the second, picks the newest, and writes it to the
 * stale copies. Any write to the Dash sets reloadRequired, which makes run reload the Dash at the
 * end before it always schedules a cloud sync task.
 */
package valderex.com.au.services.tasks.workers.v1;

import android.content.Context;

import com.google.android.gms.common.util.CollectionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.valderex.services.users.VUser;

import valderex.com.au.api.TPClient;
import valderex.com.au.api.TPResponse;
import valderex.com.au.api.UserManager;
import valderex.com.au.ble.commands.DashIO;
import valderex.com.au.ble.commands.v1.DashIO_V1;
import valderex.com.au.dao.FileMetadata;
import valderex.com.au.dao.headunit.TPDevice;
import valderex.com.au.dao.headunit.dash.v1.BLEFile;
import valderex.com.au.devices.DeviceManager;
import valderex.com.au.proto.Stages;
import valderex.com.au.services.GlobalService;
import valderex.com.au.services.tasks.DeviceState;
import valderex.com.au.services.tasks.cloud.SyncConfigFilesCloudTask;
import valderex.com.au.services.tasks.workers.DashConfigMergeUserAttributesTask;
import valderex.com.au.services.tasks.workers.cloud.SyncConfigFilesCloudWorker;

/**
 * Holds per-run state (reloadRequired, mRemoteFileMap, mListDirCache, the inherited state and
 * cancelled flags) that run resets or rebuilds, so one instance is bound to one DashIO_V1
 * connection and device.
 */
public class SyncConfigFilesDashV1Worker extends AbstractDashV1Worker {

    /**
     * Mirror of files as last seen on the server; downloadIfRequired sets each downloaded file's
     * time to the server's last-modified time.
     */
    public final File cloudCache;
    /**
     * Mirror of files as last read from or written to the Dash, with timestamps set to the Dash's
     * own times so the second-level comparisons in syncFile line up.
     */
    public final File dashCache;
    /**
     * Staging directory that copyToCloud fills and delete writes empty placeholders into.
     */
    public final File uploadCache;
    /**
     * The app's working copy; syncFile seeds it when it is missing and uses its timestamp as the
     * local side of the three-way comparison.
     */
    public final File localCache;
    /**
     * Stays 0 when no user or user id was available at construction; it is used in download URLs
     * and cloud deletes for the life of this instance.
     */
    public final long userId;
    /**
     * Set only by a successful writeToDash and cleared at the start of each run.
     */
    public boolean reloadRequired = false;
    /**
     * Rebuilt on every run and keyed by filename; it is left empty when the remote list comes back
     * null.
     */
    public Map<String, FileMetadata> mRemoteFileMap;
    /**
     * Dash directory listings keyed by an absolute path such as "/configs". Callers get the cached
     * list instance itself, so syncActivityProfiles' filtering changes what later syncFile lookups
     * see.
     */
    public final Map<String, List<BLEFile>> mListDirCache = new HashMap<>();

    /**
     * Resolves the four directories for this device and creates any that are missing up front,
     * because copyTo silently skips a destination that is not a directory.
     */
    public SyncConfigFilesDashV1Worker(Context context, DashIO_V1 dashio) {
        super(dashio);

        dashCache = getDeviceCachedConfigDir(context, dashio.device);
        cloudCache = SyncConfigFilesCloudWorker.getCloudCachedConfigDir(context, dashio.device);
        uploadCache = SyncConfigFilesCloudWorker.getCloudUploadConfigDir(context, dashio.device);
        localCache = SyncConfigFilesDashV1Worker.getLocalCachedConfigDir(context, dashio.device.getMac());

        if (!dashCache.exists()) dashCache.mkdirs();
        if (!cloudCache.exists()) cloudCache.mkdirs();
        if (!uploadCache.exists()) uploadCache.mkdirs();
        if (!localCache.exists()) localCache.mkdirs();

        // The user id is captured once here, so a later login does not change which account this
        // worker downloads from.
        long id = 0;
        VUser user = UserManager.SINGLETON.mUser;
        if ((user != null) && (user.getId() != null)) {
            id = user.getId();
        }
        this.userId = id;
    }

    /**
     * Returns false when the device is in a ride or any step throws, and true on completion or
     * cancellation. The finally block still runs on cancellation and on failure.
     */
    @Override
    public boolean run(Context context, DeviceState state) {
        // This return comes before the try, so a ride skips the reload and the cloud task as well.
        if (dashio.device.getRideState() == TPDevice.RideState.inride)
            return false;

        this.state = state;
        reloadRequired = false;
        // Listings from an earlier run are dropped so that files changed since then are seen.
        mListDirCache.clear();

        //Download list of configs from the cloud into a hashmap keyed by filename.
        state.update(dashio.device, DeviceState.TaskType.config, null, DeviceState.TaskState.dashsync, 0);
        // A null list is treated like an empty server, so every file then looks absent remotely.
        List<FileMetadata> files = SyncConfigFilesCloudWorker.getRemoteList(userId, dashio.device);
        mRemoteFileMap = new HashMap<>();
        if (files != null) {
            for (FileMetadata file : files) {
                mRemoteFileMap.put(file.getFilename(), file);
            }
        }

        state.update(dashio.device, DeviceState.TaskType.config, null, DeviceState.TaskState.dashsync, 10);

        try {
            // Cancellation is only checked between stages; a stage already under way runs to its
            // end.
            if (cancelled.get()) return true;
            log("syncGlobalConfig");
            syncFile("stages_config.bin", 10, 30); //syncGlobal

            state.update(DeviceState.TaskState.dashsync, 30);

            if (cancelled.get()) return true;
            syncActivityProfiles(30, 70);

            state.update(DeviceState.TaskState.dashsync, 70);

            if (cancelled.get()) return true;
            log("syncSensorProfiles");
            syncFile("sensor_index.bin", 70, 90);

            state.update(DeviceState.TaskState.dashsync, 90);

            //Update timestamp to indicate we did an update
            long ts = System.currentTimeMillis();
            // The sync time is recorded only after all three stages finish without throwing.
            dashio.device.setLastConfigSync(ts);
            DeviceManager.SINGLETON.save();

        } catch (Exception e) {
            // Any failure in a stage aborts the remaining stages, and no sync time is recorded.
            log_e(e);
            return false;
        } finally {
            if (reloadRequired) {
                // The Dash is reloaded before the cloud task is queued, and only if this run
                // uploaded at least one file to it.
                reload();
            }
            //Trigger a sync with the cloud.
            GlobalService.getInstance().scheduleNow(new SyncConfigFilesCloudTask(context, dashio.device));
        }
        return true;
    }

    /**
     * Changes to the root directory first and reports false without reloading if that fails; run
     * ignores the result.
     */
    public final boolean reload() {
        if (!dashio.cd("/")) {
            return false;
        } else {
            return dashio.reload();
        }
    }

    /**
     * Finds the Dash entry for filename in its directory listing, fetches the server copy when it
     * is not yet mirrored, and seeds the local copy if it is missing. It then compares all three
     * copies and, when any differ, copies the newest over the others. The progress range is split
     * in half: reads from the Dash use the first half and writes use the second.
     */
    public final void syncFile(String filename, int step_start, int step_done) throws IOException {
        log("syncFile " + filename);

        File localFile = new File(localCache, filename);

        BLEFile dashFile = null;
        // A failed listing returns null, which leaves dashFile null, so the file is treated as
        // absent on the Dash.
        List<BLEFile> files = listDir(getFilePath(filename));
        if (files != null) {
            for (BLEFile file : files) {
                if (file.getFilename().equals(filename)) {
                    dashFile = file;
                    break;
                }
            }
        }
        File dashCached = new File(dashCache, filename);

        File cloudCached = new File(cloudCache, filename);
        FileMetadata fileSystemMetadata = mRemoteFileMap.get(filename);
        // Only a missing mirror is filled here; a stale mirror is refreshed later, when the server
        // copy wins the comparison.
        if (fileSystemMetadata != null && !cloudCached.exists()) {
            log("syncFile Getting existing file from cloud");
            downloadIfRequired(fileSystemMetadata, userId);
        }

        // For example, with steps 10 and 30 the middle is 10 + 20/2 = 20. With steps 30 and 35 it
        // is 30 + 5/2 = 32, because of integer division.
        int step_medium = (step_start + (step_done - step_start) / 2);
        if (!localFile.exists()) {
            // Times are compared in whole seconds. A missing file's lastModified is 0, so with no
            // Dash file and no Dash mirror the server copy is chosen whenever it exists, and ties
            // also go to the server.
            if ((fileSystemMetadata != null) && (getDashModificationTime(dashFile, dashCached) / 1000 <= getCloudModificationTime(cloudCached, fileSystemMetadata) / 1000)) {
                log("syncFile Initialising with file from cloud");
                downloadIfRequired(fileSystemMetadata, userId);
                copyToLocal(cloudCached);
            } else {
                log("syncFile Initialising with file from Dash");
                readFromDashIfRequired(dashFile, step_start, step_medium);
                copyToLocal(dashCached);
            }
        }

        // This is false when the Dash has no such file, so a file that exists only locally or on
        // the server always goes through the reconciliation below.
        boolean sameDash = dashFile != null && (dashCached.lastModified() / 1000 == dashFile.getLastModified() / 1000);
        // This is false when the server has no entry for the file, which forces reconciliation so
        // the file gets pushed up.
        boolean sameServer = fileSystemMetadata != null && same(cloudCached, fileSystemMetadata);

        // same(File, File) returns false when either file is missing, so a missing mirror also
        // forces reconciliation.
        boolean sameLocal = same(localFile, cloudCached) && same(localFile, dashCached);
        if (!sameDash || !sameServer || !sameLocal) {
            // For example, with local 100, Dash 120 and server 110, the Dash wins. With local 100,
            // Dash 90 and server 100, local wins, because ties favour local first and then the
            // Dash.
            long localTs = localFile.lastModified() / 1000;
            long dashTs = getDashModificationTime(dashFile, dashCached) / 1000;
            long cloudTs = getCloudModificationTime(cloudCached, fileSystemMetadata) / 1000;
            File mostRecent;

            // Local wins over the Dash on equal seconds, and over the server on equal seconds.
            if (localTs >= dashTs) {
                if (cloudTs <= localTs) {
                    mostRecent = localFile;
                } else {
                    // This makes sure the server mirror holds the server's content before it is
                    // used as the source.
                    downloadIfRequired(fileSystemMetadata, userId);
                    mostRecent = cloudCached;
                }
            } else if (cloudTs <= dashTs) {
                // A failed Dash read is logged and ends the sync of this file, so a stale cached
                // Dash copy is never used as the most recent.
                try {
                    readFromDashIfRequired(dashFile, step_start, step_medium);
                } catch (IOException e) {
                    log_e(e);
                    throw e;
                }
                mostRecent = dashCached;
            } else {
                downloadIfRequired(fileSystemMetadata, userId);
                mostRecent = cloudCached;
            }

            log("syncFile Modification exists. Most recent = " + mostRecent);
            // Only stages_config.bin can be changed by the merge. When it changes, its content
            // differs from every copy, so it is pushed to all three without the same() checks.
            if (decorateGlobalConfigWithUserAttributes(mostRecent)) {
                log("syncFile Config files modified with user settings changes");
                copyToLocal(mostRecent);
                copyToCloud(mostRecent);
                writeToDash(filename, mostRecent, step_medium, step_done);

            } else {

                // Only copies whose length or MD5 differ from the winner are overwritten, so a
                // copy that already matches is not rewritten.
                if (!same(mostRecent, localFile)) {
                    //Write to cache
                    log("syncFile copyToLocal");
                    copyToLocal(mostRecent);
                }

                if (!same(mostRecent, cloudCached)) {
                    log("syncFile copyToCloud");
                    copyToCloud(mostRecent);
                }

                if (!same(mostRecent, dashCached)) {
                    log("syncFile writeToDash");
                    writeToDash(filename, mostRecent, step_medium, step_done);
                }
            }
        } else {
            log("syncFile Files are the same - no change");

            // User profile fields can change while no file does, so the local copy is still merged
            // and pushed to the Dash and the cloud when the merge reports that it saved.
            if (decorateGlobalConfigWithUserAttributes(localFile)) {
                log("syncFile Config files modified with user settings changes");
                writeToDash(filename, localFile, step_medium, step_done);
                copyToCloud(localFile);
            }
        }
    }


    /**
     * Returns true when the mirrored copy is kept or a new copy is downloaded. It returns false
     * for null metadata, a response that is not 200 or has no file, or an IOException.
     */
    public final boolean downloadIfRequired(FileMetadata fileSystemMetadata, long userId) {
        if (fileSystemMetadata == null) {
            return false;
        }

        boolean download = true;
        File cloudCachedFile = new File(cloudCache, fileSystemMetadata.getFilename());
        if (cloudCachedFile.exists()) {
            // A matching MD5 means the mirror is already current. Failing that, a mirror newer
            // than the server time, compared in milliseconds, is kept too, because it holds a
            // local change not yet uploaded.
            if (CollectionUtils.md5(cloudCachedFile).equals(fileSystemMetadata.getMd5sum())) {
                download = false;

            } else if (cloudCachedFile.lastModified() > fileSystemMetadata.getLastModifiedTs()) {
                download = false;
            }
        }

        if (download) {
            try {
                //Download the file
                log("downloadIfRequired Downloading new copy of " + fileSystemMetadata.getFilename());
                TPDevice device = dashio.device;
                // The path combines the user id, the device's manufacturer id and serial, and the
                // filename.
                String url = String.format("/rest/users/headunits/download/%d/%d/%s/%s", userId, device.getManufacturerId(), device.getSerial(), fileSystemMetadata.getFilename());
                TPResponse response = TPClient.SINGLETON.doGetDownload(cloudCache, url);
                if ((response != null)
                        && (response.code == 200)
                        && (response.result != null)
                        && ((File) response.result).exists()) {
                    ((File) response.result).setLastModified(fileSystemMetadata.getLastModifiedTs());
                    return true;
                }
                return false;
            } catch (IOException e) {
                //Just return the last file we have.
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Overwrites the working copy with filenameToCopy, keeping its timestamp.
     */
    public final void copyToLocal(File filenameToCopy) {
        log("Copying file to local cache. file=" + filenameToCopy);
        copyTo(filenameToCopy, localCache);
    }

    /**
     * Fills both the upload staging directory and the server mirror, so the next comparison sees
     * the server copy as matching. A source that already lives in the mirror is only staged.
     */
    public final void copyToCloud(File filenameToCopy) {
        log("Copying file to cloud. file=" + filenameToCopy);
        copyTo(filenameToCopy, uploadCache);
        copyTo(filenameToCopy, cloudCache);
    }


    /**
     * Resolves to configs/<mac>/local under the app's files directory.
     */
    public static File getLocalCachedConfigDir(Context ctxt, String mac) {
        return new File(ctxt.getFilesDir(), String.format("configs/%s/local", mac));
    }

    /**
     * Resolves to configs/<mac>/device under the app's files directory.
     */
    public static File getDeviceCachedConfigDir(Context ctxt, TPDevice device) {
        return new File(ctxt.getFilesDir(), String.format("configs/%s/device", device.getMac()));
    }

    /**
     * Replaces any file of the same name in destDir and copies the source's timestamp, so copies
     * compare as the same age in syncFile.
     */
    public final void copyTo(File source, File destDir) {
        log("copyTo source=" + source + " dest=" + destDir);
        if (!destDir.isDirectory())
            return;

        // The comparison is by absolute path string, so copyToLocal(localFile) and similar calls
        // do nothing.
        if (source.getAbsoluteFile().getParent().equals(destDir.getAbsolutePath())) {
            //Source and dest are the same - no need to copy.
            log("copyTo source dir = dest, copy not needed");
            return;
        }

        File dest = new File(destDir, source.getName());
        if (dest.exists())
            dest.delete();
        CollectionUtils.copyFile(source, dest);
        // Without this, the copy would carry the copy time and would look newer than its source.
        dest.setLastModified(source.lastModified());
    }


    public final long getDashModificationTime(BLEFile dashFile, File dashCached) {
        if (dashFile != null) {
            // The later of the mirror time and the Dash's listed time is used. If neither file
            // exists the result is 0, which loses every comparison.
            return Math.max(dashCached.lastModified(), dashFile.getLastModified());

        } else {
            return dashCached.lastModified();
        }
    }

    /**
     * Compares length first, so a missing file, whose length is 0, differs from any non-empty
     * server entry before any MD5 is computed.
     */
    public boolean same(File a, FileMetadata b) {
        return ((a.length() == b.getLength()) && CollectionUtils.md5(a).equals(b.getMd5sum()));
    }

    /**
     * Both files must exist; the cheaper length check runs before either MD5 is computed.
     */
    public boolean same(File a, File b) {
        return ((a.exists() && b.exists()) && (a.length() == b.length()) && CollectionUtils.md5(a).equals(CollectionUtils.md5(b)));
    }

    /**
     * If the mirror matches the server content, the mirror's own time is used. Otherwise the later
     * of the two is used; for example, a mirror at 50 and a server entry at 80 give 80.
     */
    public final long getCloudModificationTime(File localFile, FileMetadata serverMetadata) {
        if (serverMetadata != null && !same(localFile, serverMetadata)) {
            return Math.max(localFile.lastModified(), serverMetadata.getLastModifiedTs());
        }
        return localFile.lastModified();
    }

    /**
     * Add user profile fields into global config file
     */
    public final boolean decorateGlobalConfigWithUserAttributes(File file) {

        // Only the global config carries user profile fields; every other file returns false
        // without touching the user.
        if (!file.getName().equals("stages_config.bin")) {
            return false;
        }

        boolean saved = false;
        UserManager.SINGLETON.refresh();
        VUser user = UserManager.SINGLETON.mUser;
        if (user != null) {
            DashConfigMergeUserAttributesTask task = new DashConfigMergeUserAttributesTask(user, file);
            saved = task.run();
        }

        return saved;
    }

    /**
     * A missing leading slash is added so "configs" and "/configs" share one cache entry; path
     * must be non-empty. Only non-null listings are cached, so a failed ls is retried on the next
     * call.
     */
    public final List<BLEFile> listDir(String path) {

        if (path.charAt(0) != '/') {
            path = "/" + path;
        }

        List<BLEFile> files;
        if (mListDirCache.containsKey(path)) {
            //Use cached results
            files = mListDirCache.get(path);
        } else {
            //Pull new results from the dash
            dashio.cd(path);
            // ls lists the directory that the cd just before it switched to.
            files = dashio.ls();
            if (files != null)
                mListDirCache.put(path, files);
        }
        return files;
    }


    public final void readFromDashIfRequired(BLEFile fromDash, int step_start, int step_done) throws IOException {
        if (fromDash == null)
            return;

        // The mirror file is named after the Dash entry and lives in dashCache.
        File cachedFile = new File(dashCache, fromDash.getFilename());

        //If the file already exists and matches the one on the dash - do nothing.
        if ((fromDash.getLength() != 0)
                && (!cachedFile.exists() || cachedFile.length() <= 0
                || fromDash.getLastModified() <= 0
                || cachedFile.lastModified() / 1000 != fromDash.getLastModified() / 1000)) {

            // The download is skipped for a zero-length Dash file. Otherwise it happens when the
            // mirror is missing or empty, the Dash time is unknown (0 or less), or the two times
            // differ at second resolution.
            String remoteFilenameAbsolute = DashIO_V1.getAbsolutePath(fromDash);
            log("Copying file from dash. filename=%s", remoteFilenameAbsolute);

            // The download goes to a temporary file first, so a partial or failed read never
            // replaces the existing mirror.
            File tmp = new File(cachedFile.getAbsolutePath() + ".tmp");
            tmp.deleteOnExit();
            if (tmp.exists())
                tmp.delete();

            FileOutputStream tmpOutputStream = null;
            try {
                tmp.createNewFile();
                tmpOutputStream = new FileOutputStream(tmp);

                // Progress during the read is reported as the reading state across step_start to
                // step_done.
                if (!dashio.download(remoteFilenameAbsolute, tmpOutputStream, DashIO.getProgressTracker(state, null, DeviceState.TaskState.reading, step_start, step_done))) {
                    throw new IOException("Unable to read file from dash");
                }
                try {
                    // The stream is closed before the MD5 and parse below so that every byte is
                    // flushed to disk.
                    tmpOutputStream.close();
                } catch (IOException e) {
                    //Do nothing
                }
                log("Copying file from dash complete. filename=%s, md5sum=%s", remoteFilenameAbsolute, CollectionUtils.md5(tmp));

                // In debug builds the content is parsed as a check. Bad content is hex-dumped to
                // the log and throws before the mirror is replaced, so its timestamp is not moved
                // either.
                if (GlobalService.getInstance().isDebug()) {
                    try {
                        String content = parseToString(tmp, remoteFilenameAbsolute);
                        log("From dash filename=%s, content=%s", remoteFilenameAbsolute, content);
                    } catch (Exception e) {
                        //Log and fail
                        log_e("Unable to parse config file! filename=%s", remoteFilenameAbsolute);
                        StringWriter sw = new StringWriter();
                        CollectionUtils.hexDump(new PrintWriter(sw), tmp);
                        log_e(sw.toString());
                        throw new IOException("Downloaded Dash file was not valid " + remoteFilenameAbsolute);
                    }
                }

                //We're done with it, copy to cache folder
                if (cachedFile.exists()) {
                    cachedFile.delete();
                }
                // After the copy, the mirror's time is set to the Dash's time, so the next call
                // and sameDash in syncFile see it as current.
                CollectionUtils.copyFile(tmp, cachedFile);

            } finally {
                // The temporary file is removed whether the read succeeded or failed; the second
                // close is harmless after the first.
                if (tmp.exists())
                    tmp.delete();

                if (tmpOutputStream != null) {
                    try {
                        tmpOutputStream.close();
                    } catch (IOException e) {
                        //Do nothing
                    }
                }
            }

            //Update the file time to be the same as the dash.
            cachedFile.setLastModified(fromDash.getLastModified());
        }
    }

    /**
     * Maps a filename to its Dash directory. For example, "act_3.bin" gives "/configs",
     * "dev_x.bin" gives "/devices", and stages_config.bin or any other name gives "/".
     */
    public final String getFilePath(String filename) {
        String path = "/";
        if (filename.equals("stages_config.bin")) {
            //Nothing to do
        } else if (filename.equals("act_index.bin") || filename.startsWith("act_")) {
            path = String.format("/%s", "configs");
        } else if (filename.equals("sensor_index.bin") || filename.startsWith("dev_")) {
            path = String.format("/%s", "devices");
        }

        return path;
    }

    public final void writeToDash(String filename, File fileToWriteToDash, int step_start, int step_done) throws IOException {
        log("Writing file to dash. file=" + fileToWriteToDash);
        String path1 = getFilePath(filename);
        // A slash is added only for non-root directories, so "/configs" gives "/configs/act_3.bin"
        // while the root gives "/stages_config.bin" with no double slash.
        if (path1.length() != 1) {
            path1 = path1 + "/";
        }

        String path = path1 + filename;

        if (GlobalService.getInstance().isDebug()) {
            try {
                parseToString(fileToWriteToDash, null);
            } catch (Exception e) {
                // Parse errors are ignored here.
            }
        }
        // After an upload succeeds, the file is mirrored into dashCache and given the time the
        // Dash reports. Without that step, the next sameDash check would fail and the file would
        // be rewritten again.
        if (dashio.upload(path, fileToWriteToDash, DashIO.getProgressTracker(state, null, DeviceState.TaskState.writing, step_start, step_done))) {
            //Mark the dash for reload and refresh the dash cache
            reloadRequired = true;
            copyTo(fileToWriteToDash, dashCache);
            // If the written file cannot be found again, this throws, which aborts the remaining
            // stages of run.
            BLEFile bleFile = dashio.find(fileToWriteToDash.getName());
            if (bleFile != null) {
                File dashCachedFile = new File(dashCache, fileToWriteToDash.getName());
                dashCachedFile.setLastModified(bleFile.getLastModified());
            } else {
                throw new IOException("Unable to read back file just written - " + fileToWriteToDash.getName());
            }
        } else {
            throw new IOException("Unable to write to dash " + fileToWriteToDash.getName());
        }
    }

    /**
     * Picks the protobuf message type from the name and renders it as text, falling back to the
     * raw file contents for unknown names. The file's own name is used when no override is given.
     */
    public static String parseToString(File file, String filenameOverride) throws IOException {
        String raw;

        if (filenameOverride == null) {
            filenameOverride = file.getName();
        }

        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // The index name is tested before the "act_" prefix because act_index.bin also starts
            // with that prefix.
            if (filenameOverride.contains("stages_config.bin")) {
                raw = Stages.pb_stages_cfg.parseFrom(in).toString();
            } else if (filenameOverride.contains("act_index.bin") || file.getName().contains("sensor_index.bin")) {
                raw = Stages.pb_indexed_list.parseFrom(in).toString();
            } else if (filenameOverride.contains("act_")) {
                raw = Stages.pb_activity.parseFrom(in).toString();
            } else if (filenameOverride.contains("dev_")) {
                raw = Stages.pb_sensor_data.parseFrom(in).toString();
            } else {
                raw = CollectionUtils.toString(file);
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    //Nothing to do.
                }
            }
        }
        return raw;
    }

    public final Map<String, File> index(File folder, String prefix) {
        Map<String, File> result = new HashMap<>();
        // listFiles returns null for a missing or unreadable folder, which gives an empty map.
        File[] folderFiles = folder.listFiles();
        if (folderFiles != null) {
            for (File file : folderFiles) {
                if (file.getName().startsWith(prefix)
                        && file.getName().endsWith(".bin")
                        && !file.isHidden()
                        ) {
                    result.put(file.getName(), file);
                }
            }
        }
        return result;
    }

    /**
     * Syncs act_index.bin first, reads the reconciled local index, and syncs each act_<id>.bin it
     * lists. Act files not in the index are then deleted from the local copy, the server, the
     * server mirror and the Dash, in that order. A failed listing, an unreadable index or a failed
     * Dash delete throws.
     */
    public final void syncActivityProfiles(int step_start, int step_done) throws InterruptedException, IOException {
        log("syncActivityProfiles");
        List<BLEFile> files = listDir("configs");
        if (files == null) {
            throw new IOException("Unable to list configs on dash");
        }
        for (Iterator<BLEFile> iterator = files.iterator(); iterator.hasNext(); ) {
            BLEFile next = iterator.next();
            // Removal goes through the iterator into the cached /configs listing, which is the
            // list syncFile later searches for each profile.
            if (CONFIG_DIR_FILTER != null && !CONFIG_DIR_FILTER.accept(next)) {
                iterator.remove();
            }
        }

        // This snapshot is taken before any upload, so only files already on the Dash at listing
        // time can be deleted as orphans below.
        Map<String, BLEFile> dashFiles = new HashMap<>();
        for (BLEFile file : files) {
            dashFiles.put(file.getFilename(), file);
        }

        //Sync the index and the files inside of it.

        String indexFilename = "act_index.bin";
        String prefix = "act_";
        log("syncIndexWithProfiles " + indexFilename + " " + prefix);
        // The index gets the first 5 progress points; for example, with a range of 30 to 70 it
        // covers 30 to 35.
        int step_medium = step_start + 5;
        syncFile(indexFilename, step_start, step_medium);
        File indexFile = new File(localCache, indexFilename);

        //Sync the profiles in the index
        InputStream is = null;
        Stages.pb_indexed_list index = null;
        try {
            is = new FileInputStream(indexFile);
            // The index is read from the local copy that syncFile has just reconciled.
            index = Stages.pb_indexed_list.parseFrom(is);
        } catch (Exception e) {
            //Index could not be read.
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    //Do nothing
                }
            }
        }

        if (index == null) {
            throw new IOException("Unable to read activity index " + indexFilename);
        }
        // Three extra slots are kept for the deletion phases. For example, (70 - 35) / (3 + 3) = 5
        // for three items, so the items take 35 to 50 and the phases reach 55, 60 and 65 before
        // 70. The + 3 also means an empty index cannot divide by zero.
        int step_step = (step_done - step_medium) / (index.getItemsCount() + 3);
        Set<String> syncedFiles = new HashSet<>();
        for (Stages.pb_indexed_item item : index.getItemsList()) {
            // For example, an item with id 7 maps to "act_7.bin".
            String filenameToSync = prefix + item.getId() + ".bin";
            syncedFiles.add(filenameToSync);
            int step_1 = step_medium + step_step;
            syncFile(filenameToSync, step_medium, step_1);
            step_medium = step_1;
        }

        state.update(DeviceState.TaskState.dashsync, step_medium);

        //Remove only the orphaned files that we know about.
        for (File file : index(localCache, prefix).values()) {
            // Orphans are act_ files that are neither the index nor listed in it; the same test is
            // used in each of the four deletion loops.
            String s = file.getName();

            if ("act_index.bin".equals(s) || syncedFiles.contains(s) || !s.contains(prefix))
                continue;

            File orphanedFile = file;

            log("syncIndexWithProfiles Deleting local file " + orphanedFile.getName());

            //Delete files that are no longer required.
            deleteFromLocal(orphanedFile);
        }

        step_medium += step_step;
        state.update(DeviceState.TaskState.dashsync, step_medium);

        // Server deletions use the list fetched at the start of run. The File built here only
        // carries the name.
        for (FileMetadata file : mRemoteFileMap.values()) {
            String s = file.getFilename();

            if ("act_index.bin".equals(s) || syncedFiles.contains(s) || !s.contains(prefix))
                continue;

            File orphanedFile = new File(file.getFilename());
            log("syncIndexWithProfiles Deleting cloud file " + s);

            delete(orphanedFile);
        }

        step_medium += step_step;
        state.update(DeviceState.TaskState.dashsync, step_medium);

        // Only the server mirror is cleaned here; the upload staging directory is left as it is.
        for (File file : index(cloudCache, prefix).values()) {
            String s = file.getName();

            if ("act_index.bin".equals(s) || syncedFiles.contains(s) || !s.contains(prefix))
                continue;

            File orphanedFile = new File(cloudCache, file.getName());
            log("syncIndexWithProfiles Deleting cached file " + orphanedFile.getName());
            orphanedFile.delete();

        }

        step_medium += step_step;
        state.update(DeviceState.TaskState.dashsync, step_medium);

        // A failed Dash delete throws, ending the stage and making run return false.
        for (BLEFile file : dashFiles.values()) {
            String s = file.getFilename();
            if ("act_index.bin".equals(s) || syncedFiles.contains(s) || !s.contains(prefix))
                continue;

            deleteFromDash(file);
        }

        state.update(DeviceState.TaskState.dashsync, step_done);
    }

    protected void deleteFromDash(BLEFile orphanedFile) throws IOException {
        log("syncIndexWithProfiles Deleting Dash file " + orphanedFile.getFilename());
        //Remove local cached copies of the file.
        File dashCachedFile = new File(dashCache, orphanedFile.getFilename());

        log("Delete file from dash. filename=" + orphanedFile.getFilename());
        // The mirror is removed only after the Dash delete succeeds, so a failure leaves both
        // copies in step.
        if (!dashio.delete(orphanedFile)) {
            throw new IOException("Unable to delete dash file");
        }

        if (dashCachedFile.exists()) {
            dashCachedFile.delete();
        }
    }

    protected void delete(File orphanedFile) throws IOException {
        log("Delete file from cloud. filename=" + orphanedFile.getName());
        // An empty file replaces any staged copy of that name; createNewFile can throw, which
        // propagates to run.
        if (!SyncConfigFilesCloudWorker.delete(orphanedFile, userId, dashio.device)) {
            //Unable to delete from cloud, leave an empty file of that name in the upload cache.
            File lastSyncCodeFile = new File(uploadCache, orphanedFile.getName());
            if (lastSyncCodeFile.exists())
                lastSyncCodeFile.delete();
            lastSyncCodeFile.createNewFile();
        }
    }

    protected void deleteFromLocal(File orphanedFile) {
        log("deleteFromLocal " + orphanedFile);

        // The file is resolved by name inside localCache, whichever directory the argument came
        // from.
        File file = new File(localCache, orphanedFile.getName());
        if (file.exists()) {
            file.delete();
        }
    }

    /* Accepts visible .bin files that are act_index.bin or act_*.bin. */
    public static final DashIO_V1.BleFilenameFilter CONFIG_DIR_FILTER = new DashIO_V1.BleFilenameFilter() {
        @Override
        public boolean accept(BLEFile f) {
            // Keeping act_index.bin matters because syncFile looks it up in this same filtered
            // listing.
            return ((!f.isHidden()) &&
                    (!f.getFilename().startsWith(".")) &&
                    (f.getFilename().endsWith(".bin")) &&
                    ((f.getFilename().equals("act_index.bin") || f.getFilename().startsWith("act_")))
            );
        }
    };

}
