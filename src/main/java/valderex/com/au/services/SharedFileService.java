/*
 * Receives files shared into the app and stages them in a "shared" folder under the app's external
 * Downloads directory. It then copies each staged file into a per-device cache and reschedules
 * shared-file sync on connected devices. ACTION_SEND content is queued as background work for
 * onHandleWork, which copies the first clip item into the folder. http(s) links from ACTION_VIEW
 * go to DownloadManager, which writes into the same folder, and the file waits there for the next
 * drain. resolveSharedFile checks every staged name so it cannot leave the folder.
 */
package valderex.com.au.services;

import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;

import valderex.com.au.ble.commands.DashIO;
import valderex.com.au.dao.headunit.TPDevice;
import valderex.com.au.devices.DeviceManager;
import valderex.com.au.services.tasks.workers.v2.SyncSharedFilesDashV2Worker;

public class SharedFileService extends JobIntentService {
    public static final String TAG = SharedFileService.class.getSimpleName();

    /**
     * Bound to the looper of the thread that constructs the service, which is the main thread for
     * Android services, so toasts posted from the worker thread show on the UI thread.
     */
    public final Handler mHandler = new Handler();

    /**
     * Copies a file from a content Uri to a location on disk.
     */
    public static void copyContentFile(Context context, Uri sourceUri, File dest) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(sourceUri);
            // A null stream from the resolver is turned into an IOException, so callers handle a
            // single failure path.
            if (in == null) {
                throw new IOException("Failed to open stream.");
            }
            out = new FileOutputStream(dest);

            // Transfer bytes from in to out
            int read;
            // Copies one byte per read until read returns -1; an empty source leaves an empty dest
            // file.
            while ((read = in.read()) != -1) {
                out.write(read);
            }

        } finally {
            // Close errors are swallowed, so a failed close of one stream neither skips closing
            // the other nor hides the exception from the copy.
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

    @Override
    public void onHandleWork(Intent workIntent) {
        // Get the clip data from the share intent
        ClipData data = workIntent.getClipData();
        if (data != null && data.getItemCount() > 0) {
            // Only the first clip item is used; any further shared items are ignored.
            Uri uri = data.getItemAt(0).getUri();
            // Only content URIs with a last path segment are staged; anything else skips straight
            // to draining files already in the folder.
            if (uri != null && uri.getScheme() != null && uri.getScheme().equals("content") && uri.getLastPathSegment() != null) {
                // Copy the work file to the local shared file directory
                File saveFile = null;
                try {
                    // A name such as "../x" resolves outside the folder, so resolveSharedFile
                    // returns null and nothing is written.
                    saveFile = resolveSharedFile(getSharedFileDirectory(this),
                        uri.getLastPathSegment());
                } catch (IOException e) {
                    Log.e(TAG, "Failed to create shared file directory.");
                    return;
                }
                if (saveFile == null) {
                    Log.w(TAG, String.format("Invalid shared file name: %s", uri.getLastPathSegment()));
                    return;
                }

                // If the file exists then remove it
                if (saveFile.exists()) {
                    // A failed delete is only logged; FileOutputStream then truncates the existing
                    // file anyway.
                    if (!saveFile.delete()) {
                        Log.w(TAG, String.format("Failed to delete shared file: %s", saveFile.getAbsolutePath()));
                    }
                }

                try {
                    copyContentFile(this, uri, saveFile);
                } catch (FileNotFoundException e) {
                    Log.e(TAG, String.format("Shared file %s does not exist.", saveFile.getAbsolutePath()), e);
                    return;
                } catch (IOException e) {
                    Log.e(TAG, String.format("Failed to copy shared file %s", saveFile.getAbsolutePath()), e);
                    // a partly written file is removed so it is not distributed later
                    saveFile.delete();
                    return;
                }
            }
        }

        // Runs even when nothing new was staged, so files left by earlier shares or finished
        // downloads are still distributed.
        try {
            copySharedFilesToDeviceCache(this, mHandler);
        } catch (IOException e) {
            Log.e(TAG, "Failed to copy shared files to device cache.", e);
        }
    }

    public static void copySharedFilesToDeviceCache(Context context, /*nullable*/ Handler handler) throws IOException {
        File appSharedDir = getSharedFileDirectory(context);
        // listFiles returns null on an I/O error or when the path is not a directory.
        File []sharedFiles = appSharedDir.listFiles();
        if (sharedFiles == null) {
            Log.w(TAG, "Unable to list files in shared file directory.");
            return;
        }

        for (File sharedFile : sharedFiles) {
            boolean copied = false;
            // Each device gets its own copy; copied turns true after any one success, and with no
            // devices it stays false so the file is kept for a later run.
            for(TPDevice device : DeviceManager.SINGLETON.list()) {
                final File deviceCacheDir = SyncSharedFilesDashV2Worker.getCachedSharedFileDir(context, device.getMac());
                File deviceSharedFile = new File(deviceCacheDir, sharedFile.getName());
                try {
                    FileUtils.copyFile(sharedFile, deviceSharedFile);
                    copied = true;
                    // Sync is rescheduled only for connected devices; others keep the cached copy
                    // until they sync through other paths.
                    if (device.isConnected()) {
                        DashIO control = DeviceManager.SINGLETON.getControl(device);
                        if (control != null) {
                            control.getDeviceTaskScheduler().rescheduleSyncSharedFiles(context, true);
                        }
                    }
                } catch (IOException e) {
                    Log.w(TAG, String.format("Failed to copy %s to %s", sharedFile.getAbsolutePath(),
                            deviceSharedFile.getAbsolutePath()), e);
                }
            }

            // One toast is posted per staged file, whether or not any copy succeeded.
            if (handler != null) {
                final String filename = sharedFile.getName();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String text = GlobalService.getInstance().getLanguageString(GlobalService.LanguageStringKey.scheduled_for_sync);
                        // The language string is a format pattern that takes the file name; a null
                        // or empty string shows no toast.
                        if (!TextUtils.isEmpty(text)) {
                            text = String.format(text, filename);
                            Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }

            // Sync has been scheduled, remove the shared file
            if (copied && !sharedFile.delete()) {
                Log.w(TAG, String.format("Failed to deleted the shared file: %s", sharedFile.getAbsolutePath()));
            }
        }
    }

    /**
     * Returns the file with the given name inside the directory, or null if the name points elsewhere.
     */
    private static File resolveSharedFile(File dir, String name) throws IOException {
        File file = new File(dir, name);
        // The trailing separator stops a sibling such as "shared2" from passing the prefix test,
        // and it also rejects "." because that resolves to the folder itself.
        String dirPath = dir.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(dirPath)) {
            return null;
        }
        return file;
    }

    public static File getSharedFileDirectory(Context context) throws IOException {
        // Ensure the shared file directory exists
        File downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File saveDir = new File(downloadDir, "shared");
        // An existing folder is reused; only a failed mkdirs raises, which callers treat as a
        // staging failure.
        if (!saveDir.exists()) {
            if (!saveDir.mkdirs()) {
                throw new IOException(String.format("Failed to create shared file directory: %s", saveDir.getAbsolutePath()));
            }
        }
        return saveDir;
    }

    public static void handleSharedFileIntent(Context context, Intent intent) throws IOException {
        String action = intent.getAction();
        String type = intent.getType();
        // Only these two MIME types go to background work; an ACTION_SEND of any other type falls
        // into the else branch and, not being ACTION_VIEW, ends at the parse warning.
        if (Intent.ACTION_SEND.equals(action) && ("application/gpx+xml".equals(type) || "application/octet-stream".equals(type))) {
            JobIntentService.enqueueWork(context, SharedFileService.class, 1000, intent);
        } else {
            // App was opened/shared with a url
            Uri uri = null;

            if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null) {
                uri = intent.getData();
            }

            if (uri != null) {
                String filename;
                // Links from this host get a prefix, so a path ending in "123" is saved as
                // "ridewithgps-123".
                if ("ridewithgps.com".equals(uri.getAuthority())) {
                    filename = "ridewithgps-" + uri.getLastPathSegment();
                } else {
                    filename = uri.getLastPathSegment();
                }
                File saveFile = null;
                // An empty or null last segment leaves saveFile null, so nothing is deleted or
                // downloaded.
                if (!TextUtils.isEmpty(filename)) {
                    saveFile = resolveSharedFile(getSharedFileDirectory(context), filename);
                    if (saveFile == null) {
                        Log.w(TAG, String.format("Invalid shared file name: %s", filename));
                    }
                }
                if (saveFile != null) {

                    // If the file exists then remove it
                    if (saveFile.exists()) {
                        if (!saveFile.delete()) {
                            Log.w(TAG, String.format("Failed to delete shared file: %s", saveFile.getAbsolutePath()));
                        }
                    }

                    // The "http" prefix matches both http and https; other schemes stop here,
                    // after any existing file of that name has already been deleted.
                    if (uri.getScheme() != null && uri.getScheme().startsWith("http")) {
                        // Transfer the content to the file using the download manager
                        DownloadManager dm = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);

                        DownloadManager.Request dmr = new DownloadManager.Request(uri);

                        dmr.setTitle(uri.toString());
                        dmr.setDescription(GlobalService.getInstance().getLanguageString(GlobalService.LanguageStringKey.downloading));
                        dmr.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                        // The download shows a notification while running but stays hidden from
                        // the system Downloads list.
                        dmr.setVisibleInDownloadsUi(false);
                        dmr.setDestinationUri(Uri.fromFile(saveFile));

                        // enqueue returns at once; the finished file is distributed only when the
                        // shared folder is next drained.
                        dm.enqueue(dmr);
                    }
                }
            } else {
                Log.w(TAG, "Failed to parse the shared data into a meaningful URI.");
            }
        }
    }
}
