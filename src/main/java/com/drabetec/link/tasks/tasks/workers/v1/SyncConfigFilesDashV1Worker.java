/*
 * Keeps a Dash's configuration files in step between the device over BLE, a mirror of what the
 * device last held, a copy of the cloud version with an upload queue, and a local working copy.
 * run() loads the cloud file metadata into mRemoteFileMap and clears the per-run listing cache and
 * reload flag. It then calls syncFile for stages_config.bin, for the activity index and each
 * profile it lists, and for sensor_index.bin. For each file, syncFile picks the newest copy by
 * second-resolution timestamps and copies it to the copies whose content differs. writeToDash sets
 * reloadRequired, so run() ends with a device reload and always schedules a cloud sync task.
 */
package com.drabetec.link.tasks.tasks.workers.v1;

import android.content.Context;
import android.util.Log;

import com.drabetec.dash1.ble.AbstractBleCommand;
import com.drabetec.dash1.ble.commands.DashIO;
import com.drabetec.dash1.ble.commands.v1.BleCommand_Dash_V1_Reload;
import com.drabetec.dash1.ble.commands.v1.DashIO_V1;
import com.drabetec.link.api.UserManager;
import com.drabetec.link.device.Dash;
import com.drabetec.link.device.Dash1;
import com.drabetec.link.device.Device;
import com.drabetec.link.device.DeviceManager;
import com.drabetec.link.device.DeviceState;
import com.drabetec.link.services.GlobalService;
import com.drabetec.link.tasks.tasks.cloud.SyncConfigFilesCloudTask;
import com.drabetec.link.tasks.tasks.workers.DashConfigMergeUserAttributesTask;
import com.drabetec.link.tasks.tasks.workers.cloud.SyncConfigFilesCloudWorker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import com.drabetec.utils.Utils;
import org.apache.commons.io.FileUtils;

import net.valderex.services.users.VUser;

import valderex.com.au.api.TPClient;
import valderex.com.au.api.TPResponse;
import valderex.com.au.dao.FileMetadata;
import valderex.com.au.dao.headunit.dash.v1.BLEFile;
import valderex.com.au.proto.Stages;
import valderex.com.au.utils.TimezoneUtils;

public class SyncConfigFilesDashV1Worker extends AbstractDashV1Worker {

    /**
     * Keeps only non-hidden ".bin" entries named act_index.bin or starting with "act_". For
     * example "act_7.bin" passes, while ".act_7.bin" and "act_7.txt" are dropped.
     */
    public static final DashIO_V1.BleFilenameFilter CONFIG_DIR_FILTER = new DashIO_V1.BleFilenameFilter() {
        @Override
        public boolean accept(BLEFile f) {
            return !f.isHidden() &&
                    !f.getFilename().startsWith(".") &&
                    f.getFilename().endsWith(".bin") &&
                    (f.getFilename().equals("act_index.bin") ||
                            f.getFilename().startsWith("act_"));
        }
    };

    /**
     * Cloud metadata keyed by file name, rebuilt at the start of each run(). syncFile and
     * syncActivityProfiles read it, so they need run() to have filled it first.
     */
    public Map<String, FileMetadata> mRemoteFileMap;

    /**
     * Set by writeToDash after each successful upload. run() clears it at the start and sends a
     * reload to the dash in its finally block when it is set.
     */
    public boolean reloadRequired = false;

    /**
     * Cache directory List-Dir for dashio, reset by run()
     */
    public final Map<String, List<BLEFile>> mListDirCache = new HashMap<>();

    /**
     * Holds files as last read from or written to the dash, stamped with the dash's own
     * modification times. readFromDashIfRequired compares against these stamps to spot changes on
     * the device.
     */
    public final File dashCache;
    /**
     * Copy of each file as held in the cloud. downloadIfRequired writes here and copyToCloud
     * refreshes it.
     */
    public final File cloudCache;
    /**
     * Queue of files for the cloud sync task to send. An empty file here marks a cloud deletion
     * that could not be done directly.
     */
    public final File uploadCache;
    /**
     * Working copy of the configs for this device, in a directory keyed by its MAC address.
     */
    public final File localCache;
    /**
     * Read once at construction. It is 0 when no user is signed in or the user has no id, and it
     * is used in cloud download and delete requests.
     */
    public final long userId;

    /**
     * Expects dashIo.device to be a Dash1 because of the cast below. All four cache directories
     * are created here, so later copies can assume they exist.
     */
    public SyncConfigFilesDashV1Worker(Context context, DashIO_V1 dashIo) {
        super(dashIo);

        Dash1 dash = (Dash1) dashIo.device;
        dashCache = getDeviceCachedConfigDir(context, dash);
        cloudCache = SyncConfigFilesCloudWorker.getCloudCachedConfigDir(context, dash);
        uploadCache = SyncConfigFilesCloudWorker.getCloudUploadConfigDir(context, dash);
        localCache = getLocalCachedConfigDir(context, dash.getMac());

        if (!dashCache.exists()) dashCache.mkdirs();
        if (!cloudCache.exists()) cloudCache.mkdirs();
        if (!uploadCache.exists()) uploadCache.mkdirs();
        if (!localCache.exists()) localCache.mkdirs();

        VUser vuser = UserManager.get().getUser();
        userId = vuser == null || vuser.getId() == null ? 0 : vuser.getId();
    }

    /**
     * Only stages_config.bin is handled; any other name returns false. The latest user attributes
     * are merged into the matching settings and written to a temporary file. The original is
     * replaced only when the content changed, and it keeps its old modification time. A true
     * result tells syncFile to push the file everywhere.
     */
    public final boolean decorateGlobalConfigWithUserAttributes(final File file) {

        if (file.getName().equals("stages_config.bin")) {
            //get latest user data as this may have just changed
            UserManager.get().refresh();

            VUser user = UserManager.get().getUser();
            if (user != null) {
                DashConfigMergeUserAttributesTask task = new DashConfigMergeUserAttributesTask(user, file);
                // Returns true here without writing anything.
                if (task.file == null || task.user == null || !task.file.exists()) {
                    return true;
                }

                // Restored after the replacement. Otherwise the decorated file would carry the
                // current time and win the next newest-copy comparison in syncFile.
                long lastModified = task.file.lastModified();
                // A stale temporary file left by an earlier attempt is removed first. deleteOnExit
                // is a further cleanup in case this method returns before renaming it.
                File tmp = new File(task.file.getAbsolutePath() + ".tmp");
                tmp.deleteOnExit();
                if (tmp.exists()) tmp.delete();

                FileInputStream in = null;
                OutputStream out = null;
                try {
                    in = new FileInputStream(task.file);
                    out = new FileOutputStream(tmp);

                    // A parse failure is caught below and returns false, leaving the original file
                    // untouched.
                    Stages.pb_stages_cfg config = Stages.pb_stages_cfg.parseFrom(in);
                    try {
                        in.close();
                    } catch (IOException e) {
                    }

                    //merge the user attributes into the matching settings
                    Stages.pb_stages_cfg.Builder builder = Stages.pb_stages_cfg.newBuilder(config);
                    // Settings are edited in place through the builder, so the builder keeps the
                    // same count as the parsed config.
                    for (int i = 0; i < config.getSettingsCount(); i++) {
                        String key = builder.getSettings(i).getKey();
                        if (key.equals("Weight")) {
                            task.mergeWeight(builder.getSettingsBuilder(i));
                        } else if (key.equals("FTP")) {
                            task.mergeThresholdWatts(builder.getSettingsBuilder(i));
                        } else if (key.equals("FThr")) {
                            task.mergeThresholdBpm(builder.getSettingsBuilder(i));
                        } else if (key.equals("Gender")) {
                            task.mergeGender(builder.getSettingsBuilder(i));
                        } else if (key.equals("Age")) {
                            task.mergeAge(builder.getSettingsBuilder(i));
                        } else if (key.equals("Max HR")) {
                            task.mergeMaxHr(builder.getSettingsBuilder(i));
                        } else if (key.equals("Time Zone")) {
                            // The stored zone string is converted from the phone's current default
                            // time zone, with the existing value passed to the conversion.
                            Stages.pb_setting.Builder setting = builder.getSettingsBuilder(i);
                            setting.setStrValue(TimezoneUtils.toDashTimeZone(TimeZone.getDefault(),
                                    setting.getStrValue()));
                            setting.build();
                        }
                    }

                    builder.build().writeTo(out);
                    out.flush();
                    try {
                        out.close();
                    } catch (IOException e) {
                    }

                    //only replace the config when the merge changed its content
                    if (Utils.md5(tmp).equals(Utils.md5(task.file)) || !task.file.delete()) {
                        return false;
                    }
                    tmp.renameTo(task.file);
                    task.file.setLastModified(lastModified);
                    return true;

                } catch (Exception e) {
                    Log.e(task.getClass().getSimpleName(), "Unexpected exception writing global config", e);
                    return false;
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Resolves to <files>/configs/<mac>/device. For example MAC "AA:BB" gives
     * configs/AA:BB/device.
     */
    public static File getDeviceCachedConfigDir(Context context, Device dash) {
        return new File(context.getFilesDir(), String.format("configs/%s/device", dash.getMac()));
    }

    /**
     * Local counterpart of the device cache, configs/<mac>/local under the app's files directory.
     */
    public static File getLocalCachedConfigDir(Context context, String mac) {
        return new File(context.getFilesDir(), String.format("configs/%s/local", mac));
    }

    /**
     * Parse a config file and return its content as text.
     *
     * @param file     the file to parse
     * @param name     the name used to pick the message type, or null to use the file name
     * @return the parsed content
     */
    public static String parseToString(File file, String name) throws IOException {
        // The name picks the protobuf message type: stages_config.bin, then the index files, then
        // "act_" and "dev_" prefixes, and otherwise plain UTF-8 text. act_index.bin is tested
        // before the "act_" prefix because it also contains "act_".
        name = name == null ? file.getName() : name;
        InputStream in = null;
        try {
            in = new FileInputStream(file);

            if (name.contains("stages_config.bin")) {
                return Stages.pb_stages_cfg.parseFrom(in).toString();
            }

            if (name.contains("act_index.bin") || file.getName().contains("sensor_index.bin")) {
                return Stages.pb_indexed_list.parseFrom(in).toString();
            }
            if (name.contains("act_")) {
                return Stages.pb_activity.parseFrom(in).toString();
            }
            if (name.contains("dev_")) {
                return Stages.pb_sensor_data.parseFrom(in).toString();
            }
            return FileUtils.readFileToString(file, StandardCharsets.UTF_8);

        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }


    }

    /**
     * Placed in the upload queue for the cloud task and also in the cloud cache, so later
     * comparisons already see the cloud copy as current.
     */
    public final void copyToCloud(final File file) throws IOException {
        log("Copying file to cloud. file=" + file);
        copyTo(file, uploadCache);
        copyTo(file, cloudCache);
    }

    /**
     * The local directory holds the working copy that syncFile compares the dash and cloud copies
     * against.
     */
    public final void copyToLocal(final File file) throws IOException {
        log("Copying file to local cache. file=" + file);
        copyTo(file, localCache);
    }

    /**
     * Replaces any same-name file in dir and copies the source's modification time, because
     * syncFile decides direction by timestamps. Nothing is copied when dir is not an existing
     * directory.
     */
    public final void copyTo(final File file, File dir) throws IOException {
        log("copyTo source=%s dest=%s", file, dir);
        //destination must be a directory not a file
        if (!dir.isDirectory()) {
            return;
        }
        //skip copying a file onto itself
        if (file.getAbsoluteFile().getParent().equals(dir.getAbsolutePath())) {
            log("copyTo source dir = dest, copy not needed");
            return;
        }

        File copy = new File(dir, file.getName());
        if (copy.exists()) copy.delete();

        FileUtils.copyFile(file, copy);
        copy.setLastModified(file.lastModified());
    }


    /**
     * Maps a file name to its directory on the dash. stages_config.bin goes to "/", act_index.bin
     * and act_* to "/configs", sensor_index.bin and dev_* to "/devices", and anything else to "/".
     * The result is used both for listings and for upload paths.
     */
    public final String getFilePath(String filename) {
        String path = "/";
        if (filename.equals("stages_config.bin")) {
            return path;
        }
        if (filename.equals("act_index.bin") || filename.startsWith("act_")) {
            return String.format("/%s", "configs");
        }
        if (filename.equals("sensor_index.bin") || filename.startsWith("dev_")) {
            return String.format("/%s", "devices");
        }
        return path;
    }

    /**
     * Lists only the top level of localDir. A missing or unreadable directory gives null from
     * listFiles and so an empty map.
     */
    public final Map<String, File> index(File localDir, String prefix) {
        Map<String, File> indexed = new HashMap<>();
        File[] files = localDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().startsWith(prefix) && file.getName().endsWith(".bin") && !file.isHidden()) {
                    indexed.put(file.getName(), file);
                }
            }
        }
        return indexed;
    }

    /**
     * Expects a non-empty path. "configs" and "/configs" share one cache entry. A miss changes the
     * dash's current directory and lists it; a hit sends nothing to the device. Callers get the
     * cached list object itself, so removing from it changes the cache.
     */
    public final List<BLEFile> listDir(String path) {
        //check for missing /
        path = path.charAt(0) == '/' ? path : "/" + path;

        if (mListDirCache.containsKey(path)) {
            return mListDirCache.get(path);
        }

        dashio.cd(path);
        List<BLEFile> list = dashio.ls();
        if (list != null) {
            mListDirCache.put(path, list);
        }
        return list;
    }

    /**
     * A null entry, meaning the file is not on the dash, is a no-op, and zero-length dash files
     * are never downloaded. Otherwise it downloads when the cache is missing or empty, the dash
     * time is unknown, or the times differ at one-second resolution. For example cache 1000500 ms
     * and dash 1000999 ms both give second 1000, so no download.
     */
    public final void readFromDashIfRequired(BLEFile file, int progressStart, int progressEnd) throws IOException {
        if (file == null) {
            return;
        }

        //local cached copy of the dash file
        File copy = new File(dashCache, file.getFilename());

        //download a copy from the dash if there is no cache or the file size/time does not match
        if (file.getLength() != 0 &&
                (!copy.exists() ||
                        copy.length() <= 0 ||
                        file.getLastModified() <= 0 ||
                        (copy.lastModified() / 1000) != (file.getLastModified() / 1000))) {

            String filename = DashIO_V1.getAbsolutePath(file);
            log("Copying file from dash. filename=%s", filename);

            OutputStream out = null;

            // Downloads into a temporary file so a failed or partial transfer never replaces the
            // cached copy.
            File tmp = new File(copy.getAbsolutePath() + ".tmp");
            tmp.deleteOnExit();
            if (tmp.exists()) tmp.delete();

            try {
                tmp.createNewFile();
                out = new FileOutputStream(tmp);

                // Download progress is reported within progressStart..progressEnd under the
                // reading state.
                boolean ok = this.dashio.download(filename, out, DashIO.getProgressTracker(state, null,
                        DeviceState.TaskState.reading, progressStart, progressEnd));

                if (!ok) {
                    throw new IOException("Unable to read file from dash");
                }

                try {
                    out.close();
                } catch (IOException e) {
                }

                log("Copying file from dash complete. filename=%s, md5sum=%s", filename, Utils.md5(tmp));

                // In debug builds the download is also parsed. An unparseable file is hex-dumped
                // to the log and rejected, leaving the cache unchanged.
                if (GlobalService.getInstance().isDebug()) {
                    try {
                        log("From dash filename=%s, content=%s", filename, parseToString(tmp, filename));
                    } catch (Exception e) {
                        log_e("Unable to parse config file! filename=%s", filename);
                        StringWriter writer = new StringWriter();
                        Utils.hexDump(new PrintWriter(writer), tmp);
                        log_e(writer.toString());
                        throw new IOException("Downloaded Dash file was not valid " + filename);
                    }
                }

                if (copy.exists()) copy.delete();
                FileUtils.copyFile(tmp, copy);

            } finally {
                // Runs on success and failure alike. The successful path has already copied the
                // data into the cache.
                if (tmp.exists()) tmp.delete();
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }
            }

            // Reached only after a successful copy. Stamping the dash's time makes the next
            // comparison match, so the same file is not downloaded again.
            copy.setLastModified(file.getLastModified());
        }
    }

    /**
     * The later of the cached copy's time and the dash listing's time. With no dash entry, only
     * the cache time is used, which is 0 when the cache file is missing.
     */
    public final long getDashModificationTime(BLEFile file, File copy) {
        return file != null ? Math.max(copy.lastModified(), file.getLastModified()) : copy.lastModified();
    }

    /**
     * Returns true without a network call when the cloud cache matches the remote MD5 or is newer
     * than the remote time. Otherwise it downloads into cloudCache and stamps the result with the
     * remote time. A non-200 response, missing result or IOException gives false, and syncFile
     * ignores the result.
     */
    public final boolean downloadIfRequired(FileMetadata remote, long userId) {
        if (remote == null) {
            return false;
        }

        File copy = new File(cloudCache, remote.getFilename());
        if (copy.exists() && (Utils.md5(copy).equals(remote.getMd5sum()) || copy.lastModified() > remote.getLastModifiedTs())) {
            return true;
        }

        try {
            log("downloadIfRequired Downloading new copy of " + remote.getFilename());
            Device dash = this.dashio.device;
            // The request path carries the user id, the device's manufacturer id and serial, and
            // the file name.
            TPResponse resp = TPClient.SINGLETON.doGetDownload(cloudCache, String.format("/rest/users/headunits/download/%d/%d/%s/%s", userId, dash.getManufacturerId(), dash.getSerial(), remote.getFilename()));
            if (resp.code == 200 && resp.result != null && ((File) resp.result).exists()) {
                ((File) resp.result).setLastModified(remote.getLastModifiedTs());
                return true;
            }
        } catch (IOException e) {
        }
        //download failed
        return false;
    }

    /**
     * When the cloud cache matches the remote content, or there is no remote entry, the cache time
     * is used. Otherwise the later of the two is used; for example cache 100 s and a differing
     * remote at 250 s give 250 s.
     */
    public final long getCloudModificationTime(File cloud, FileMetadata remote) {
        return remote == null || same(cloud, remote) ? cloud.lastModified() : Math.max(cloud.lastModified(), remote.getLastModifiedTs());
    }

    /**
     * Builds the dash path from getFilePath; act_3.bin becomes "/configs/act_3.bin", and root
     * files skip the extra slash, giving "/stages_config.bin". After uploading it marks a reload,
     * mirrors the file into dashCache, and stamps the mirror with the time the dash reports.
     */
    public final void writeToDash(String filename, File file, int progressStart, int progressEnd) throws IOException {
        boolean ok;

        log("Writing file to dash. file=" + file);
        String path = getFilePath(filename);
        if (path.length() != 1) {
            path = path + "/";
        }
        path = path + filename;

        // In debug builds this only exercises the parser; the result and any error are discarded.
        if (GlobalService.getInstance().isDebug()) {
            try {
                parseToString(file, null);
            } catch (Exception e) {
            }
        }

        // Upload progress is reported within progressStart..progressEnd under the writing state.
        ok = this.dashio.upload(path, file, DashIO.getProgressTracker(state, null,
                DeviceState.TaskState.writing, progressStart, progressEnd));
        if (!ok) {
            throw new IOException("Unable to write to dash " + file.getName());
        }

        //the dash must reload its config once the sync is done
        reloadRequired = true;
        copyTo(file, dashCache);

        BLEFile written = null;
        // Lists the dash's current directory, which must be the one the file was just uploaded to.
        // A missing entry fails the sync.
        List<BLEFile> list = this.dashio.ls();
        if (list != null) {
            for (BLEFile f : list) {
                if (f.getFilename().equals(file.getName())) {
                    written = f;
                    break;
                }
            }
        }
        if (written == null) {
            throw new IOException("Unable to read back file just written - " + file.getName());
        }

        File copy = new File(dashCache, file.getName());
        copy.setLastModified(written.getLastModified());
    }

    /*
     * Return true if the contents of the two files are the same
     */

    public boolean same(File local, File cloud) {
        // False when either file is missing. Lengths are compared before hashing, so a size
        // mismatch skips the MD5 work.
        return local.exists() && cloud.exists() &&
                local.length() == cloud.length() &&
                Utils.md5(local).equals(Utils.md5(cloud));
    }

    /*
     * Return true if the contents of the file match the remote metadata
     */

    public boolean same(File local, FileMetadata cloud) {
        // Compares content against the cloud metadata only; the file's timestamp is not used.
        return local.length() == cloud.getLength() &&
                Utils.md5(local).equals(cloud.getMd5sum());
    }

    /**
     * Finds the dash entry, makes sure a cloud copy is cached, and seeds the local copy from the
     * newer of dash and cloud when it is missing. If any copy differs, the newest one is pushed to
     * the others. The user-attribute merge can force a push even when nothing else changed.
     */
    public final void syncFile(String filename, int progressStart, int progressEnd) throws IOException {
        String msg = "syncFile " + filename;
        log(msg);

        File localFile = new File(localCache, filename);

        BLEFile dashFile = null;
        List<BLEFile> files = listDir(getFilePath(filename));
        if (files != null) {
            for (BLEFile f : files) {
                if (f.getFilename().equals(filename)) {
                    dashFile = f;
                    break;
                }
            }
        }

        File dashCopy = new File(dashCache, filename);
        File cloudCopy = new File(cloudCache, filename);
        // A null entry means the file is not in the cloud, which counts as a difference below.
        FileMetadata remoteFile = mRemoteFileMap.get(filename);

        //if the file exists in the cloud, but not locally cached
        if (remoteFile != null && !cloudCopy.exists()) {
            //download copy of file first as it is needed to decide what to do with the file below
            log("syncFile Getting existing file from cloud");
            downloadIfRequired(remoteFile, userId);
        }

        // Splits the range in half, with reads in the first half and writes in the second. For
        // example 10..30 gives 20.
        final int progressAfterRead = (progressEnd - progressStart) / 2 + progressStart;

        if (!localFile.exists()) {
            //no local copy - initialise from the one with the most recent modification stamp
            if (remoteFile != null && getDashModificationTime(dashFile, dashCopy) / 1000 <= getCloudModificationTime(cloudCopy, remoteFile) / 1000) {
                log("syncFile Initialising with file from cloud");
                downloadIfRequired(remoteFile, userId);
                copyToLocal(cloudCopy);
            } else {
                log("syncFile Initialising with file from Dash");
                readFromDashIfRequired(dashFile, progressStart, progressAfterRead);
                copyToLocal(dashCopy);
            }
        }

        //check if there have been changes
        boolean diff =
                (dashFile == null || dashCopy.lastModified() / 1000 != dashFile.getLastModified() / 1000) ||
                        (remoteFile == null || !same(cloudCopy, remoteFile)) ||
                        !same(localFile, cloudCopy) ||
                        !same(localFile, dashCopy);

        // Even with every copy equal, user attributes may have changed, so stages_config.bin is
        // still merged.
        if (!diff) {
            log("syncFile Files are the same - no change");
            if (decorateGlobalConfigWithUserAttributes(localFile)) {
                log("syncFile Config files modified with user settings changes");
                //user attributes changed the file - push it to the dash and cloud
                writeToDash(filename, localFile, progressAfterRead, progressEnd);
                copyToCloud(localFile);
            }

        } else {

            File mostRecentlyModifiedFile;

            /*
             * pick the most recently modified of the local, dash and cloud copies
             */
            long localMod = localFile.lastModified() / 1000;
            long dashMod = getDashModificationTime(dashFile, dashCopy) / 1000;
            long cloudMod = getCloudModificationTime(cloudCopy, remoteFile) / 1000;

            // Local wins ties with both others, dash wins a tie with the cloud, and the cloud wins
            // only when strictly newest. For example local 99, dash 100, cloud 100 gives dash,
            // while local 100, dash 100, cloud 101 gives cloud.
            if (localMod >= dashMod) {

                if (cloudMod <= localMod) {
                    //local is newest and therefore correct
                    mostRecentlyModifiedFile = localFile;

                } else {
                    //cloud is newer than both local and dash
                    downloadIfRequired(remoteFile, userId);
                    mostRecentlyModifiedFile = cloudCopy;
                }

            } else {

                //here localMod < dashMod

                if (cloudMod <= dashMod) {
                    //dash is most recent - read it from the dash
                    try {
                        // Rethrown after logging so run() stops the whole sync instead of pushing
                        // a stale copy.
                        readFromDashIfRequired(dashFile, progressStart, progressAfterRead);
                    } catch (IOException e) {
                        log_e(e);
                        throw e;
                    }
                    mostRecentlyModifiedFile = dashCopy;

                } else {
                    //cloud is newer than both local and dash
                    downloadIfRequired(remoteFile, userId);
                    mostRecentlyModifiedFile = cloudCopy;
                }
            }

            log("syncFile Modification exists. Most recent = " + mostRecentlyModifiedFile);

            // A merged file is new content, so every copy is overwritten unconditionally: local,
            // then cloud, then dash.
            if (decorateGlobalConfigWithUserAttributes(mostRecentlyModifiedFile)) {
                log("syncFile Config files modified with user settings changes");
                copyToLocal(mostRecentlyModifiedFile);
                copyToCloud(mostRecentlyModifiedFile);
                writeToDash(filename, mostRecentlyModifiedFile, progressAfterRead, progressEnd);
            } else {
                // Without a merge, only copies whose content differs are written, which avoids
                // needless uploads and dash reloads.
                if (!same(mostRecentlyModifiedFile, localFile)) {
                    log("syncFile copyToLocal");
                    copyToLocal(mostRecentlyModifiedFile);
                }
                if (!same(mostRecentlyModifiedFile, cloudCopy)) {
                    log("syncFile copyToCloud");
                    copyToCloud(mostRecentlyModifiedFile);
                }
                if (!same(mostRecentlyModifiedFile, dashCopy)) {
                    log("syncFile writeToDash");
                    writeToDash(filename, mostRecentlyModifiedFile, progressAfterRead, progressEnd);
                }
            }
        }
    }

    /**
     * Syncs the activity index first because it decides which profiles are kept. Each profile it
     * lists is then synced, and unindexed act_ files are deleted from local, cloud, cloud cache
     * and dash. Progress runs from progressStart to progressEnd across these stages.
     */
    public final void syncActivityProfiles(int progressStart, int progressEnd) throws InterruptedException, IOException {
        log("syncActivityProfiles");

        //dash listing matching given filter
        Map<String, BLEFile> dashFileMap = new HashMap<>();

        List<BLEFile> files = listDir("configs");
        if (files == null) {
            throw new IOException("Unable to list configs on dash");
        }
        // Filters the shared cached list in place, so later listDir("/configs") calls in syncFile
        // see the same filtered entries.
        for (Iterator<BLEFile> it = files.iterator(); it.hasNext(); ) {
            BLEFile ble = it.next();
            if (!CONFIG_DIR_FILTER.accept(ble)) {
                it.remove();
            }
        }

        for (BLEFile f : files) {
            dashFileMap.put(f.getFilename(), f);
        }

        /*
         * Index files
         */

        log("syncIndexWithProfiles act_index.bin act_");

        // The index takes the first 5 progress points.
        syncFile("act_index.bin", progressStart, progressStart + 5);
        progressStart += 5;

        /*
         * For each file in the index - check that the file exists and is not corrupted
         */

        File localIndex = new File(localCache, "act_index.bin");
        Stages.pb_indexed_list list = null;
        InputStream in = null;
        try {
            in = new FileInputStream(localIndex);
            // A missing or malformed index is logged and leaves list null.
            list = Stages.pb_indexed_list.parseFrom(in);
        } catch (Exception e) {
            log_e(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

        if (list == null) {
            //without a readable index no profile can be kept or deleted safely
            return;
        }

        Set<String> indexed = new HashSet<>();

        int remainder = progressEnd - progressStart;
        // The 3 extra shares cover the cloud, cloud cache and dash deletion stages, and the
        // divisor is never zero. For example 35 points with 4 items gives 35 / 7 = 5 per step.
        int increment = remainder / (list.getItemsCount() + 3);

        //check that files listed in the index are present and accounted for
        for (Stages.pb_indexed_item item : list.getItemsList()) {
            // An item id of 12 gives act_12.bin.
            String filename = "act_" + item.getId() + ".bin";

            indexed.add(filename);

            syncFile(filename, progressStart, progressStart + increment);
            progressStart += increment;
        }

        /*
         * delete any files missing from index
         */
        state.updateStateProgress(DeviceState.TaskState.dashsync, progressStart);

        //delete from local
        Map<String, File> files1 = index(localCache, "act_");
        // The index file itself and every indexed profile are kept.
        for (File file : files1.values()) {
            String filename = file.getName();
            if (!localIndex.getName().equals(filename) && !indexed.contains(filename) && filename.contains("act_")) {
                log("syncIndexWithProfiles Deleting local file " + filename);
                log("deleteFromLocal " + file);
                File copy = new File(localCache, file.getName());
                if (copy.exists()) copy.delete();
            }
        }

        progressStart += increment;
        state.updateStateProgress(DeviceState.TaskState.dashsync, progressStart);

        //delete from cloud
        for (FileMetadata metadata : mRemoteFileMap.values()) {
            String filename = metadata.getFilename();
            if (!localIndex.getName().equals(filename) && !indexed.contains(filename) && filename.contains("act_")) {
                log("syncIndexWithProfiles Deleting cloud file " + filename);
                // Built only to get the bare file name for the delete call and the queue entry.
                File file = new File(filename);
                log("Delete file from cloud. filename=" + file.getName());
                //try deleting directly in the cloud
                if (!SyncConfigFilesCloudWorker.delete(file, userId, this.dashio.device)) {
                    //otherwise leave an empty file in the upload cache
                    File copy = new File(uploadCache, file.getName());
                    if (copy.exists()) copy.delete();
                    copy.createNewFile();
                }
            }
        }

        progressStart += increment;
        state.updateStateProgress(DeviceState.TaskState.dashsync, progressStart);

        //delete from cache
        files1 = index(cloudCache, "act_");
        for (File file : files1.values()) {
            String filename = file.getName();
            if (!localIndex.getName().equals(filename) && !indexed.contains(filename) && filename.contains("act_")) {
                log("syncIndexWithProfiles Deleting cached file " + filename);
                file.delete();
            }
        }

        progressStart += increment;
        state.updateStateProgress(DeviceState.TaskState.dashsync, progressStart);

        //delete from dash
        for (BLEFile file : dashFileMap.values()) {
            String filename = file.getFilename();
            if (!localIndex.getName().equals(filename) && !indexed.contains(filename) && filename.contains("act_")) {
                log("syncIndexWithProfiles Deleting Dash file " + filename);
                log("Delete file from dash. filename=" + file.getFilename());
                boolean ok = this.dashio.delete(DashIO_V1.getAbsolutePath(file));
                if (!ok) {
                    throw new IOException("Unable to delete dash file");
                }
                File copy = new File(dashCache, file.getFilename());
                if (copy.exists()) copy.delete();
            }
        }

        state.updateStateProgress(DeviceState.TaskState.dashsync, progressEnd);
    }

    @Override
    public boolean run(Context context, DeviceState state) {
        // Returns before any state is changed, so no sync or cloud task happens during a ride.
        if( dashio.device.getRideState() == Dash.RideState.IN_RIDE ){
            return false;
        }

        // Per-run state is reset before any file is touched, so listings and the reload flag from
        // an earlier run are not reused.
        this.state = state;
        this.reloadRequired = false;
        this.mListDirCache.clear();
        this.state.update(dashio.device, DeviceState.TaskType.config, null, DeviceState.TaskState.dashsync, null, 0);

        //refresh the metadata in preparation of sorting out the sync
        List<FileMetadata> mRemoteFileList = SyncConfigFilesCloudWorker.getRemoteList(userId, dashio.device);
        mRemoteFileMap = new HashMap<>();
        if (mRemoteFileList != null) {
            for (FileMetadata remoteFile : mRemoteFileList) {
                mRemoteFileMap.put(remoteFile.getFilename(), remoteFile);
            }
        }

        this.state.update(dashio.device, DeviceState.TaskType.config, null, DeviceState.TaskState.dashsync, null, 10);

        boolean success = false;

        try {
            /*
             * Check that the global config are the same
             */
            if (cancelled.get()) return true;
            log("syncGlobalConfig");
            syncFile("stages_config.bin", 10, 30);

            state.updateStateProgress(DeviceState.TaskState.dashsync, 30);

            /*
             * Activity profile files - only those listed in the index are kept
             */
            if (cancelled.get()) return true;

            syncActivityProfiles(30, 70);

            state.updateStateProgress(DeviceState.TaskState.dashsync, 70);


            /*
             * Sensor profiles
             */
            if (cancelled.get()) return true;
            log("syncSensorProfiles");
            syncFile("sensor_index.bin", 70, 90);

            state.updateStateProgress(DeviceState.TaskState.dashsync, 90);


            //update the timestamp
            long now = System.currentTimeMillis();
            dashio.device.setLastConfigSync(now);
            DeviceManager.getInstance().saveDevices();

            success = true;

        } catch (Exception e) {
            log_e(e);
        } finally {
            // Runs even after a failure, so files already written are picked up by the dash.
            if (reloadRequired) {
                reload();
            }
            //when done run a cloud sync pass to ensure the cloud is also up to date
            SyncConfigFilesCloudTask cloudTask = new SyncConfigFilesCloudTask(context, dashio.device);
            GlobalService.getInstance().scheduleNow(cloudTask);
        }
        return success;
    }

    /**
     * Changes to the dash root first and gives false if that fails. It then queues the reload
     * command and blocks for its result; an interrupt also gives false.
     */
    public final boolean reload() {
        boolean ok = this.dashio.cd("/");
        if (!ok) {
            return false;
        }
        AbstractBleCommand<Boolean> command = new BleCommand_Dash_V1_Reload();
        this.dashio.control.add(command);
        try {
            ok = command.getResult().booleanValue();
        } catch (InterruptedException e) {
            ok = false;
        }
        return ok;
    }
}
