/*
 * Gives page script read, delete and save access to configuration files for each device, keyed by
 * MAC address. Reads and deletes look first in the local cached directory and fall back to the
 * cloud cached directory. Saves write the local cache, then the cloud upload directory, then copy
 * into the cloud cache with matching timestamps and schedule a cloud sync for a known device.
 * Every operation holds LOCK, so calls on this instance touch these directories one at a time.
 * Each resolves paths canonically and refuses any name that escapes the device's directories.
 */
package valderex.com.au.stages.webinterfaces;

import android.content.Context;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.android.gms.common.util.CollectionUtils;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.LongSerializationPolicy;
import com.google.gson.internal.Excluder;
import com.google.gson.internal.Primitives;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;

import valderex.com.au.ble.commands.DashIO;
import valderex.com.au.devices.DeviceManager;
import valderex.com.au.services.GlobalService;
import valderex.com.au.services.tasks.cloud.SyncConfigFilesCloudTask;
import valderex.com.au.services.tasks.workers.cloud.SyncConfigFilesCloudWorker;
import valderex.com.au.services.tasks.workers.v1.SyncConfigFilesDashV1Worker;

/**
 * This class manages the requests for configuration files saved on the dash device system and cloud
 * storage. Files are communicated between the web page and the Android application as base 64
 * encoded values contained in instances of NativeFile.
 */
public class WebAppInterfaceDashFileCache extends WebAppInterface implements Closeable {

    public WebAppInterfaceDashFileCache(Context context, WebView view) {
        super(context, view, WebAppInterfaceDashFileCache.class.getSimpleName());
    }

    /**
     * JSON shape for a file crossing the bridge: name is resolved against the device directories
     * and data holds the encoded content.
     */
    public class NativeFile {
        public String name = "";
        public String data = null;
        public NativeFile() {}
        public NativeFile(String name, String data) {
            this.name = name;
            this.data = data;
        }
    }

    /**
     * Serialises the read, delete and save operations of this instance against each other.
     */
    public final Object LOCK = new Object();
    /**
     * Dedicated Gson instance used to convert NativeFile in both directions.
     */
    public final Gson gson = new Gson(Excluder.DEFAULT, FieldNamingPolicy.IDENTITY, Collections.emptyMap(), false, false, false, true, false, false, false, LongSerializationPolicy.DEFAULT, null, 2, 2, Collections.emptyList(), Collections.emptyList(), Collections.emptyList());

    @Override
    public void close() {
    }

    @JavascriptInterface
    public boolean deleteConfigFile(String macAddress, String filename) {
        String.format("deleteConfigFile %s/%s", macAddress, filename);
        synchronized (LOCK) {
            // Starts true, so a name with no existing file counts as deleted; only a failed delete
            // returns false.
            boolean fileDeleted = true;
            File file = getFile(macAddress, filename);
            // Refused before touching the filesystem when the canonical path leaves both device
            // directories, e.g. a name of "../x".
            if (!isInConfigDir(macAddress, file)) {
                return false;
            }
            if (file.exists()) {
                if (!file.delete()) {
                    fileDeleted = false;
                }
            }
            return fileDeleted;
        }
    }

    @JavascriptInterface
    public String getConfigFile(String macAddress, String filename) {
        String.format("getConfigFile %s/%s", macAddress, filename);
        synchronized (LOCK) {
            byte[] bytes = null;
            File file = getFile(macAddress, filename);
            if (!isInConfigDir(macAddress, file)) {
                return null;
            }
            try (DataInputStream dis = new DataInputStream(new FileInputStream(file))) {
                // readFully fills the whole buffer or throws. A missing file throws from
                // FileInputStream; both cases end with a null return.
                int length = (int) file.length();
                bytes = new byte[length];
                dis.readFully(bytes);
            } catch (IOException ioe) {
                Log.i("FileUtils", "readBinary Failed", ioe);
                bytes = null;
            }
            String result = null;
            if (bytes != null) {
                // Only the file's own name is returned, without its directory.
                NativeFile nativeFile = new NativeFile(file.getName(), Base64.encodeToString(bytes, 2));
                result = gson.toJson(nativeFile);
                String.format("getConfigFile Encoded to JSON: %s", result);
            }
            return result;
        }
    }

    /**
     * Prefers the local cache copy. If it is absent there, the cloud cache path is returned
     * whether or not that file exists, so callers must handle a missing file.
     */
    public final File getFile(String macAddress, String filename) {
        File file = new File(SyncConfigFilesDashV1Worker.getLocalCachedConfigDir(mContext, macAddress), filename);
        if (!file.exists()) {
            file = new File(SyncConfigFilesCloudWorker.getCloudCachedConfigDir(mContext, macAddress), filename);
        }
        return file;
    }

    /**
     * Accepts either directory, matching the two places getFile can resolve to.
     */
    private boolean isInConfigDir(String macAddress, File file) {
        return isInside(SyncConfigFilesDashV1Worker.getLocalCachedConfigDir(mContext, macAddress), file)
                || isInside(SyncConfigFilesCloudWorker.getCloudCachedConfigDir(mContext, macAddress), file);
    }

    private static boolean isInside(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            // Appending the separator stops a sibling with a shared prefix from passing; e.g. base
            // /a/cfg accepts /a/cfg/f but not /a/cfg2/f. The directory itself also fails, since
            // its path has no trailing separator.
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside.
            return false;
        }
    }

    @JavascriptInterface
    public boolean saveConfigFile(String macAddress, String json) {
        String.format("saveConfigFile MAC=%s JSON=%s", macAddress, json);
        synchronized (LOCK) {
            boolean fileSaved = false;
            try {
                // Malformed JSON goes to the JsonSyntaxException handler and returns false.
                NativeFile nativeFile = gson.fromJson(json, NativeFile.class);
                nativeFile = Primitives.wrap(NativeFile.class).cast(nativeFile);
                byte[] bytes = Base64.decode(nativeFile.data, 2);

                String.format("saveConfigFile Writing %d bytes to %s/%s", bytes.length, macAddress, nativeFile.name);

                /* Write config file into local Dash v1 storage to use on Android */
                File localDir = SyncConfigFilesDashV1Worker.getLocalCachedConfigDir(mContext, macAddress);
                File cloudUploadDir = SyncConfigFilesCloudWorker.getCloudUploadConfigDir(mContext, macAddress);
                File cloudCachedDir = SyncConfigFilesCloudWorker.getCloudCachedConfigDir(mContext, macAddress);
                File localFile = new File(localDir, nativeFile.name);
                // All three destinations are checked before anything is written, so a rejected
                // name leaves every directory untouched.
                if (!isInside(localDir, localFile)
                        || !isInside(cloudUploadDir, new File(cloudUploadDir, nativeFile.name))
                        || !isInside(cloudCachedDir, new File(cloudCachedDir, nativeFile.name))) {
                    return false;
                }
                if (localFile.exists()) {
                    localFile.delete();
                }
                // The return value reflects only this local write; the cloud steps below never
                // change it.
                fileSaved = CollectionUtils.write(bytes, localFile);

                /* Write the config file into into cloud storage */
                File cloudUploadFile = new File(cloudUploadDir, nativeFile.name);
                File cloudCachedFile = new File(cloudCachedDir, nativeFile.name);
                if (cloudUploadFile.exists()) {
                    cloudUploadFile.delete();
                }
                // The cloud cache copy and the sync happen only after the upload copy is written;
                // if that write fails, the local file stays saved and true can still be returned.
                if (CollectionUtils.write(bytes, cloudUploadFile)) {
                    /* Set the cloud upload file last modified timestamp to match the local file */
                    cloudUploadFile.setLastModified(localFile.lastModified());

                    /* Replace the cloud cached config file with version just prepared for upload */
                    if (cloudCachedFile.exists()) {
                        cloudCachedFile.delete();
                    }
                    CollectionUtils.copyFile(cloudUploadFile, cloudCachedFile);
                    // The upload file already carries the local file's time, so after this all
                    // three copies share one timestamp.
                    cloudCachedFile.setLastModified(cloudUploadFile.lastModified());

                    /* Schedule the cloud task to synchronise the saved file with the cloud */
                    DashIO dashIO = DeviceManager.SINGLETON.getControl(macAddress);
                    // A MAC with no active control gets no sync, but its files stay written.
                    if (dashIO != null) {
                        GlobalService.getInstance().schedule(new SyncConfigFilesCloudTask(mContext, dashIO.device), false);
                    }
                }
            } catch (JsonSyntaxException jse) {
                // Only parsing throws this, so nothing has been written and false is returned.
                Log.w(TAG, "saveConfigFile Could not decode NativeFile from JSON", jse);
                return fileSaved;
            }
            return fileSaved;
        }
    }

}
