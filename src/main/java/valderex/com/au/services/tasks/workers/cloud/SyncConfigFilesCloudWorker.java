/*
 * Synchronises one head unit's config files between a local cache directory and the server, for
 * the signed-in user. run fetches the remote listing first, then handles the pending upload
 * directory, then downloads each listed file into the cache, and finally deletes cached and
 * pending files that the listing no longer names. Empty pending .bin files become remote delete
 * requests instead of uploads. Progress is reported through DeviceState in four steps. cancel sets
 * a flag that run checks between files, and run then returns true early.
 */
package valderex.com.au.services.tasks.workers.cloud;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.util.CollectionUtils;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.valderex.services.users.VUser;

import valderex.com.au.api.TPClient;
import valderex.com.au.api.TPResponse;
import valderex.com.au.api.UserManager;
import valderex.com.au.dao.FileMetadata;
import valderex.com.au.dao.headunit.TPDevice;
import valderex.com.au.services.tasks.DeviceState;

public class SyncConfigFilesCloudWorker extends AbstractCloudWorker {

    private static final String TAG = SyncConfigFilesCloudWorker.class.getSimpleName();

    public final TPDevice device;
    /**
     * Derived once from the device MAC in the constructor, so it is the same folder
     * getCloudCachedConfigDir returns for that device.
     */
    public final File cloudCacheConfigDir;
    /**
     * Set by cancel, possibly from another thread, and read before each file so a running sync
     * stops between files rather than mid-transfer.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean(false);

    public SyncConfigFilesCloudWorker(Context context, TPDevice device) {
        this.device = device;
        this.cloudCacheConfigDir = getCloudCachedConfigDir(context, device.getMac());
    }

    @Override
    public void cancel() {
        this.cancelled.set(true);
    }

    @Override
    public boolean run(Context context, DeviceState state) {

        // A cancelled run counts as finished and does not touch the progress state.
        if (this.cancelled.get()) return true;

        state.update(this.device, DeviceState.TaskType.config, null, DeviceState.TaskState.websync, DeviceState.percent(0, 4));

        // Each precondition that fails here returns false before any directory is created or any
        // request is sent.
        if (!TPClient.SINGLETON.ready()) return false;

        if (this.device.getSerial() == null) return false;

        VUser user = UserManager.SINGLETON.mUser;

        if (user == null || user.getId() == null) {
            return false;
        }

        // The cache folder must exist before downloads write into it and before the cleanup step
        // lists it.
        if (!this.cloudCacheConfigDir.exists()) {
            this.cloudCacheConfigDir.mkdirs();
        }

        // Advanced after each intermediate progress update, so its value at a given point depends
        // on which earlier branches ran.
        int step = 1;

        // A null result means the listing failed, but pending uploads are still attempted below.
        List<FileMetadata> remote = SyncConfigFilesCloudWorker.getRemoteList(user.getId(), this.device);

        // Keyed by filename; if the listing repeats a name, the later entry wins.
        Map<String, FileMetadata> remoteByName = new HashMap<>();

        if (remote != null) {
            for (FileMetadata f : remote) {
                remoteByName.put(f.getFilename(), f);
            }
        }

        //If uploads found, upload before doing anything.
        File uploadDir = SyncConfigFilesCloudWorker.getCloudUploadConfigDir(context, this.device);
        if (uploadDir.exists()) {
            File[] list = uploadDir.listFiles();
            if (list != null) {

                state.update(this.device, DeviceState.TaskType.config, null, DeviceState.TaskState.websync, DeviceState.percent(step++, 4));

                for (File file : list) {

                    if (this.cancelled.get()) return true;

                    boolean delete = false;

                    //Check remote list by name, else upload if newer than remote.
                    FileMetadata remoteRec = remoteByName.get(file.getName());
                    // A pending file no newer than the server copy is dropped without uploading.
                    // For example, a local modified time of 1000 against a remote 1500 deletes the
                    // pending copy, while against a remote 900 it is uploaded if it is a .bin
                    // file.
                    if (remoteRec != null && file.lastModified() <= remoteRec.getLastModifiedTs()) {

                        //Remove the uploaded cache copy if we think download also has a copy from previous runs.
                        delete = true;

                    } else if (file.getName().endsWith(".bin")) {

                        // The server's Boolean decides the deletion, so a refused or failed upload
                        // keeps the file for the next run. Non-.bin files that are newer than the
                        // server copy stay in place untouched.
                        delete = upload(file, user.getId(), this.device);

                    }

                    if (delete) {
                        file.delete();
                    }

                }
            }
        }

        // step is 1 here when no pending listing was read and 2 otherwise.
        state.update(DeviceState.TaskState.websync, DeviceState.percent(step++, 4));

        // Stopping here on a failed listing matters, because an empty name set would make the
        // cleanup below delete every cached file.
        if (remote == null) return false;

        Set<String> filenames = new HashSet<>();

        //Download every remote file, unless the cached copy matches by md5 or is newer than the remote one.
        for (FileMetadata f : remote) {

            if (this.cancelled.get()) return true;

            // The result is not checked.
            download(this.cloudCacheConfigDir, user.getId(), this.device, f);

            // Every listed file is kept, even when its download failed, so the cached copy and
            // its pending upload wait for the next run.
            filenames.add(f.getFilename());
        }

        state.update(DeviceState.TaskState.websync, DeviceState.percent(step++, 4));

        //then we delete extra files in cache and upload folder
        File[] files = this.cloudCacheConfigDir.listFiles();
        // Only names taken from the remote listing survive this pass.
        if (files != null) {
            for (File file : files) {

                if (this.cancelled.get()) return true;

                if (filenames.contains(file.getName())) continue;

                file.delete();
                // The pending upload with the same name is removed too, so a file the server no
                // longer lists is not pushed back on a later run.
                file = new File(SyncConfigFilesCloudWorker.getCloudUploadConfigDir(context, this.device), file.getName());
                if (file.exists()) {
                    file.delete();
                }

            }

        }

        state.update(DeviceState.TaskState.websync, 100);

        return true;
    }

    private static boolean upload(File file, long id, TPDevice device) {

        Boolean result = false;

        String msg = String.format("upload %s", file);

        //if empty file, it means delete
        if (file.length() == 0) {
            // A zero-length pending file requests removal of the remote file of the same name, and
            // the delete result is returned.
            return delete(file, id, device);
        }

        // The path is built from the user id, the device manufacturer id and the serial; the file
        // itself travels as the upload body.
        String path = String.format("/rest/users/headunits/upload/%d/%d/%s",
                id,
                device.getManufacturerId(),
                device.getSerial());

        Type type = new TypeToken<Boolean>() {
        }.getType();

        try {
            TPResponse<Boolean> response = TPClient.SINGLETON.doUpload(type, file, path);
            // Both a 200 code and a non-null body are needed, and even then the server's own
            // Boolean may be false.
            if (response.code == 200 && response.result != null) {
                device.markIgnorePushNotificationsUntil();
                result = response.result;
            } else {
                Log.i(TAG, String.format("upload Failed: %d", response.code));
            }
        } catch (IOException e) {
            Log.e(TAG, String.format("upload Failed to upload config files listing"), e);

        }

        return result;
    }

    /**
     * Sends a GET to the rem path carrying only the file name, never its contents. It returns
     * false on an IO error, a non-200 code or an empty body.
     */
    public static boolean delete(File param, long id, TPDevice device) {

        Boolean result = false;
        String path = String.format("/rest/users/headunits/rem/%d/%d/%s/%s",
                id,
                device.getManufacturerId(),
                device.getSerial(),
                param.getName());

        String msg = String.format("delete %s", param);

        Type type = new TypeToken<Boolean>() {
        }.getType();

        try {
            TPResponse<Boolean> response = TPClient.SINGLETON.doGet(type, path);
            if (response.code == 200 && response.result != null) {
                device.markIgnorePushNotificationsUntil();
                result = response.result;
            }
        } catch (IOException e) {
            Log.e(TAG, String.format("Failed to delete config files listing"), e);
        }

        return result;
    }

    /**
     * The returned flag is true both when the cached copy is kept and when a fresh download
     * succeeds.
     */
    private static boolean download(File cacheDir, long id, TPDevice device, FileMetadata file) {

        boolean download = false;

        File localFile = new File(cacheDir, file.getFilename());
        // Canonical paths catch listing names such as "../x" that would resolve outside the cache
        // folder.
        if (!isInsideDir(cacheDir, localFile)) {
            Log.w(TAG, String.format("Ignoring config file outside cache folder: %s", file.getFilename()));
            return false;
        }
        if (localFile.exists()) {
            String localMd5 = md5(localFile);
            // The cached copy is kept when its MD5 matches the listing's md5sum in any letter
            // case, or when it is newer than the remote timestamp. If the MD5 cannot be read, only
            // the timestamp test applies.
            if ((localMd5 != null && localMd5.equalsIgnoreCase(file.getMd5sum())) || localFile.lastModified() > file.getLastModifiedTs()) {
                download = true;
            }
        }

        if (!download) {
            try {
                TPResponse<File> response = TPClient.SINGLETON.doGetDownload(cacheDir, String.format("/rest/users/headunits/download/%d/%d/%s/%s",
                        id,
                        device.getManufacturerId(),
                        device.getSerial(),
                        file.getFilename()));
                if (response != null && response.code == 200) {
                    if (response.result != null && response.result.exists()) {
                        // Stamping the download with the remote timestamp means the next run's
                        // "newer than remote" tests do not mistake the fresh copy for a local
                        // edit.
                        response.result.setLastModified(file.getLastModifiedTs());
                        download = true;
                    }
                }
            } catch (IOException e) {
            }
        }

        return download;

    }

    private static boolean isInsideDir(File dir, File file) {
        try {
            // The trailing separator stops a sibling such as ".../cloud2" from matching
            // ".../cloud", and it means the directory itself does not count as inside.
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private static String md5(File f) {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                digest.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // Each digest byte becomes two lower-case hex digits, with 0x0a giving "0a", so
                // the 16-byte MD5 yields 32 characters. A read failure returns null instead.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static List<FileMetadata> getRemoteList(long id, TPDevice device) {

        // An id of 0 yields an empty list rather than null, so run carries on as if the server
        // listed no files.
        if (id == 0) {
            return new ArrayList<>();
        }

        List<FileMetadata> result = null;
        String path = String.format("/rest/users/headunits/list/%d/%d/%s",
                id,
                device.getManufacturerId(),
                device.getSerial());

        Type type = new TypeToken<List<FileMetadata>>() {
        }.getType();

        try {
            TPResponse<List<FileMetadata>> response = TPClient.SINGLETON.doGet(type, path);
            if (response.code == 200 && response.result != null) {
                result = response.result;
            }
        } catch (IOException e) {
            Log.e(TAG, String.format("Failed to query for remote config files listing"), e);
        }

        return result;
    }

    public static File getCloudCachedConfigDir(Context context, TPDevice device) {
        return getCloudCachedConfigDir(context, device.getMac());
    }

    public static File getCloudCachedConfigDir(Context context, String mac) {
        // The path resolves to configs/<mac>/cloud under the app's private files directory, next
        // to the upload folder for the same MAC.
        return new File(context.getFilesDir(), String.format("configs/%s/cloud", mac));
    }

    public static File getCloudUploadConfigDir(Context context, TPDevice device) {
        return getCloudUploadConfigDir(context, device.getMac());
    }

    public static File getCloudUploadConfigDir(Context context, String mac) {
        // Pending uploads live in configs/<mac>/upload, which run scans first and prunes alongside
        // the cache.
        return new File(context.getFilesDir(), String.format("configs/%s/upload", mac));
    }

}
