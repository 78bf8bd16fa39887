/*
 * Keeps a dash's config files in step with the user's cloud storage, running in three stages: push
 * local edits, pull server copies, then prune the cache. run first checks that the client is
 * ready, that the device has a serial and that a user id is logged in, then fetches the server
 * listing through getRemoteList. Pending files in the per-MAC upload directory are uploaded with
 * upload, or removed remotely with delete when empty. Listed files are then downloaded into the
 * per-MAC cloud cache, and cached files the listing does not name are removed. The shared
 * cancelled flag is checked between files so another thread can stop the run.
 */
package com.drabetec.link.tasks.tasks.workers.cloud;

import android.content.Context;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.drabetec.link.api.UserManager;
import com.drabetec.link.device.Dash;
import com.drabetec.link.device.Device;
import com.drabetec.link.device.DeviceState;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import com.drabetec.utils.Utils;

import net.valderex.services.users.VUser;

import valderex.com.au.api.TPClient;
import valderex.com.au.api.TPResponse;
import valderex.com.au.dao.FileMetadata;

public class SyncConfigFilesCloudWorker extends AbstractCloudWorker {
    private static final String TAG = SyncConfigFilesCloudWorker.class.getSimpleName();

    /**
     * Written by cancel, possibly from another thread; run polls it before starting and inside
     * each loop, and returns true so a cancelled run is not reported as a failure.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean(false);

    public final Dash device;
    /**
     * Resolved once from the device MAC, so it is always the configs/<mac>/cloud directory under
     * the app files dir.
     */
    public final File cloudCacheConfigDir;

    public SyncConfigFilesCloudWorker(final Context context, Dash device) {
        this.device = device;
        this.cloudCacheConfigDir = SyncConfigFilesCloudWorker.getCloudCachedConfigDir(context, device.getMac());
    }

    @Override
    public void cancel() {
        cancelled.set(true);
    }

    @Override
    public boolean run(final Context context, DeviceState state) {
        if (cancelled.get()) {
            return true;
        }
        // Counts finished stages; each stage reports it to DeviceState.percent with a total of 4,
        // and the last update jumps straight to 100.
        int progress = 0;
        state.update(device, DeviceState.TaskType.config, null, DeviceState.TaskState.websync, null, DeviceState.percent(progress,4));
        // Make sure we are authorized first
        if (!TPClient.SINGLETON.ready()) {
            return false;
        }
        // If we don't have a serial number, we can't talk to the server about this
        if (device.getSerial() == null) {
            return false;
        }
        // make sure we have a login
        VUser user = UserManager.get().getUser();
        // The id is used as a number in every REST path, so the run cannot go on without it.
        if (user == null || user.getId() == null) {
            return false;
        }
        progress++;
        // we are at least talking to server, so make sure we have local cache for downloads
        if (!cloudCacheConfigDir.exists()) {
            // Created before the listing so the download step further down has a target directory
            // even on the first sync.
            cloudCacheConfigDir.mkdirs();
        }
        // Get a listing of files from server
        List<FileMetadata> files = getRemoteList(user.getId(), device);
        // Indexed by filename so each outgoing file can be matched to its server entry; if the
        // server lists a name twice, the later entry wins.
        Map<String, FileMetadata> fileMap = new HashMap<>();
        if (files != null) {
            for (FileMetadata file : files) {
                fileMap.put(file.getFilename(), file);
            }
        }
        // Scan for files and upload any newer or missing ones in the android outgoing directory
        File outgoing = getCloudUploadConfigDir(context, device);
        if (outgoing.exists()) {
            File[] outFiles = outgoing.listFiles();
            if (outFiles != null) {

                state.update(
                        device,
                        DeviceState.TaskType.config,
                        null,
                        DeviceState.TaskState.websync,
                        null,
                        DeviceState.percent(progress, 4));
                progress++;

                // Each outgoing file ends in one of three ways: deleted as already synced, deleted
                // after a successful upload or remote delete, or left in place for the next run
                // when that fails or its name does not end in .bin.
                for (File file : outFiles) {
                    if (cancelled.get()) {
                        return true;
                    }
                    boolean fileUploaded = false;
                    FileMetadata remoteFile = fileMap.get(file.getName());
                    // A server copy at least as new as the local edit makes the upload redundant;
                    // for example, local 1000 against remote 1000 deletes the file without sending
                    // it.
                    if (remoteFile != null && file.lastModified() <= remoteFile.getLastModifiedTs()) {
                        // This file is already on the server - delete it
                        file.delete();
                    } else if (file.getName().endsWith(".bin")) {
                        // A zero-length .bin acts as a removal request, so the server copy is
                        // deleted instead of uploading empty content.
                        if (file.length() == 0) {
                            // Empty files are removed from the server
                            fileUploaded = delete(file, user.getId(), device);
                        } else {
                            fileUploaded = upload(file, user.getId(), device);
                        }
                    }

                    if (fileUploaded) {
                        // We are done with this file, remove it
                        file.delete();
                    }
                }
            }
        }
        state.updateStateProgress(DeviceState.TaskState.websync, DeviceState.percent(progress++,4));
        // When the listing failed, fileMap was empty and every .bin was still pushed; only the
        // download and prune stages are skipped, and the run reports failure.
        if (files == null) {
            // we have a problem talking to the server
            return false;
        }

        // Sync down any files that exist on the server, but not locally

        Set<String> keepFiles = new HashSet<>();

        for (FileMetadata rj : files) {
            if (cancelled.get()) {
                return true;
            }
            // check to see if file exists locally, and download if not
            //  OR if file is newer on server - just download it
            boolean fileSynced = false;

            File localFile = new File(cloudCacheConfigDir, rj.getFilename());
            // Server filenames become local paths here, so any name that resolves outside the
            // cache directory (for example "../upload/x") is skipped and never downloaded.
            if (!isInsideDir(cloudCacheConfigDir, localFile)) {
                Log.w(TAG, "Ignoring remote config file with invalid name: " + rj.getFilename());
                continue;
            }

            if (localFile.exists()) {
                // A local copy counts as synced if its content hash matches the server's, or if it
                // is newer than the server copy, so pending local edits are not overwritten.
                if (Utils.md5(localFile).equals(rj.getMd5sum())
                        || localFile.lastModified() > rj.getLastModifiedTs()) {
                    fileSynced = true;
                }
            }

            if (!fileSynced) {
                try {
                    TPResponse<File> d = TPClient.SINGLETON.doGetDownload(
                            cloudCacheConfigDir,
                            String.format("/rest/users/headunits/download/%d/%d/%s/%s",
                                    user.getId(),
                                    device.getManufacturerId(),
                                    device.getSerial(),
                                    rj.getFilename()));
                    // The download counts only with a 200, a non-null file and the file present on
                    // disk. Stamping it with the server time means the next run's "newer" test is
                    // false and the md5 comparison decides.
                    if (d.code == 200 && d.result != null && d.result.exists()) {
                        fileSynced = true;
                        // set the last modified time to this one so we don't need to check it again
                        d.result.setLastModified(rj.getLastModifiedTs());
                    }
                } catch (IOException e) {
                    // leave the file unsynced
                }
            }

            // Every file the server lists is kept; a failed download leaves the cached copy and
            // its outgoing edit for the next run.
            keepFiles.add(rj.getFilename());
        }
        state.updateStateProgress(DeviceState.TaskState.websync, DeviceState.percent(progress++,4));
        // prune cache of extra files
        File[] cachedConfigFiles = cloudCacheConfigDir.listFiles();
        if (cachedConfigFiles != null) {
            for (File cachedConfigFile : cachedConfigFiles) {
                if (cancelled.get()) {
                    return true;
                }
                // Any cached name missing from keepFiles has no server entry, because every listed
                // name was added, including those whose download failed.
                if (!keepFiles.contains(cachedConfigFile.getName())) {
                    // We have a localfile which doesn't exist remotely, kill it
                    cachedConfigFile.delete();
                    // If we have a corresponding outgoing file, remove it too
                    final File cloudUploadConfigDir = getCloudUploadConfigDir(context, device);
                    File outgoingFile = new File(cloudUploadConfigDir, cachedConfigFile.getName());
                    // The matching outgoing edit is dropped as well, so a file deleted on the
                    // server is not pushed back up by a later run.
                    if (outgoingFile.exists()) {
                        outgoingFile.delete();
                    }
                }
            }
        }
        state.updateStateProgress(DeviceState.TaskState.websync, 100);
        return true;
    }


    /**
     * Compares canonical paths, which resolve "..", "." and symlinks. The separator is appended to
     * the base so a sibling such as /x/cloudy/a does not match /x/cloud, and the directory itself
     * ("/x/cloud/.") does not pass either.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    public static File getCloudCachedConfigDir(Context context, Device device) {
        return getCloudCachedConfigDir(context, device.getMac());
    }

    public static File getCloudUploadConfigDir(Context context, Device device) {
        return getCloudUploadConfigDir(context, device.getMac());
    }

    /**
     * The cache holds the server's copies; the files dir plus "configs/aa:bb/cloud" gives each
     * dash its own tree keyed by MAC.
     */
    public static File getCloudCachedConfigDir(Context context, String mac) {
        return new File(context.getFilesDir(), String.format("configs/%s/cloud", mac));
    }

    /**
     * The upload directory sits beside the cache under the same MAC and holds local edits waiting
     * to be pushed.
     */
    public static File getCloudUploadConfigDir(Context context, String mac) {
        return new File(context.getFilesDir(), String.format("configs/%s/upload", mac));
    }


    /**
     * Asks the server to remove the file with the same name from this head unit's storage. Returns
     * the server's boolean, and false on an IO error or a non-200 response.
     */
    public static boolean delete(File file, long userId, Dash device) {
        boolean deleted = false;
        final Type REMOVE_RESPONSE_TYPE = new TypeToken<Boolean>() {
        }.getType();
        try {
            TPResponse<Boolean> response = TPClient.SINGLETON.doGet(
                    REMOVE_RESPONSE_TYPE,
                    String.format("/rest/users/headunits/rem/%d/%d/%s/%s",
                            userId,
                            device.getManufacturerId(),
                            device.getSerial(),
                            file.getName()));

            // Push notifications are suppressed after any 200 reply with a body, even when that
            // body is false.
            if (response.code == 200 && response.result != null) {
                device.markIgnorePushNotificationsUntil();
                deleted = response.result;
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to delete config files listing", e);
        }
        return deleted;
    }

    /**
     * Sends the file as a multipart-style upload to the head unit's storage and returns the
     * server's boolean verdict. An IO error or a non-200 response is logged and yields false,
     * which leaves the outgoing file in place for retry.
     */
    private static boolean upload(File file, long userId, Dash device) {
        boolean uploaded = false;
        final Type UPLOAD_RESPONSE_TYPE = new TypeToken<Boolean>() {
        }.getType();
        try {
            TPResponse<Boolean> response = TPClient.SINGLETON.doUpload(
                    UPLOAD_RESPONSE_TYPE,
                    file,
                    String.format("/rest/users/headunits/upload/%d/%d/%s",
                            userId,
                            device.getManufacturerId(),
                            device.getSerial()));

            if (response.code == 200 && response.result != null) {
                device.markIgnorePushNotificationsUntil();
                uploaded = response.result;
            } else {
                Log.i(TAG, "upload Failed: " + response.code);
            }
        } catch (IOException e) {
            Log.e(TAG, "upload Failed to upload config files listing", e);
        }
        return uploaded;
    }

    /**
     * Returns null when the request fails or the response has no body, which run treats as a
     * server problem. A user id of 0 skips the request and returns an empty list instead.
     */
    public static List<FileMetadata> getRemoteList(long userId, Device device) {
        List<FileMetadata> files = null;
        if (userId != 0) {
            final Type HEADUNIT_FILES_RESPONSE_TYPE = new TypeToken<List<FileMetadata>>() {
            }.getType();
            try {
                TPResponse<List<FileMetadata>> response = TPClient.SINGLETON.doGet(
                        HEADUNIT_FILES_RESPONSE_TYPE,
                        String.format("/rest/users/headunits/list/%d/%d/%s", userId, device.getManufacturerId(), device.getSerial()));
                if (response.code == 200 && response.result != null) {
                    files = response.result;
                }
            } catch (IOException e) {
                Log.e(TAG, "Failed to query for remote config files listing", e);
            }
        } else {
            // An empty listing lets run finish normally, but the prune step then finds no names to
            // keep and clears the whole cache.
            files = new ArrayList<>();
        }
        return files;
    }

}
