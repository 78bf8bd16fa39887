/*
 * Uploads ride files waiting under the app's "uploads" directory, walking it recursively. Each
 * file the server accepts is deleted, and a toast is shown on the main thread. Progress runs from
 * 0 to 100, and each directory entry takes an equal slice of its parent's range. After the walk,
 * run refreshes the phone ride list of every known device and notifies each of them. The static
 * helpers build the per-device subfolders named by MAC and the file paths inside them.
 */
package valderex.com.au.services.tasks.workers.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import valderex.com.au.api.TPClient;
import valderex.com.au.api.TPResponse;
import valderex.com.au.dao.headunit.TPDevice;
import valderex.com.au.devices.DeviceManager;
import valderex.com.au.services.GlobalService;
import valderex.com.au.services.tasks.DeviceState;
import valderex.com.au.services.tasks.workers.UpdateRideListsWorker;

public class SyncRideFilesCloudWorker extends AbstractCloudWorker {

    private static final String TAG = SyncRideFilesCloudWorker.class.getSimpleName();

    public final Context context;
    public final File dir;

    /**
     * uploadRideFiles reports progress through this field, which run assigns first, so calling
     * uploadRideFiles before run would dereference null.
     */
    public DeviceState state = null;
    public final AtomicBoolean cancelled = new AtomicBoolean(false);

    public SyncRideFilesCloudWorker(Context context) {
        this.context = context;
        this.dir = SyncRideFilesCloudWorker.getPendingFileDir(context);
    }

    public static File getPendingFileDir(Context context) {
        return new File(context.getFilesDir(), "uploads");
    }

    public static File getPendingFileDir(Context context, TPDevice device) {
        File root = getPendingFileDir(context);
        // Yields uploads/<mac> under the files directory, one folder per device.
        return new File(String.format("%s/%s", root.getAbsolutePath(), device.getMac()));
    }

    public static File getAndroidFile(Context context, TPDevice device, String filename) {
        File root = getPendingFileDir(context, device);
        return new File(String.format("%s/%s", root.getAbsolutePath(), filename));
    }

    @Override
    public void cancel() {
        this.cancelled.set(true);
    }

    @Override
    public boolean run(Context context, DeviceState state) {

        if (!TPClient.SINGLETON.ready()) return false;

        // Having no uploads folder means there is nothing pending, which counts as success.
        if (!dir.exists()) return true;

        this.state = state;

        state.update(null, DeviceState.TaskType.rides, null, DeviceState.TaskState.uploading, 0);

        // The result is false if any ride file failed to upload, even though the walk carries on
        // past it.
        boolean result = uploadRideFiles(dir, 0, 100);

        // The device refresh runs whatever the upload result and even after a cancel.
        for (TPDevice device : DeviceManager.SINGLETON.list()) {
            if (device != null) {
                UpdateRideListsWorker.setRidesOnPhone(context, device);
                device.notifyDeviceUpdated();
            }
        }

        return result;
    }

    /**
     * Directories recurse and ride files are uploaded. Any other file is skipped without affecting
     * the result, and a cancel returns true.
     */
    public final boolean uploadRideFiles(File dir, int start, int end) {
        boolean result = true;
        if (!dir.exists()) return true;

        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files == null) return true;
            int total = files.length;
            int index = 0;
            for (File file : files) {

                if (this.cancelled.get()) return true;

                // An entry's slice runs from the percent at its index to the percent at the next
                // index within start..end, so nested entries subdivide their parent's slice.
                int s = DeviceState.percent(index++, total, start, end);
                int e = DeviceState.percent(index, total, start, end);
                state.update(DeviceState.TaskState.uploading, s);
                if (!uploadRideFiles(file, s, e)) {
                    result = false;
                }
                state.update(DeviceState.TaskState.uploading, e);
            }
        } else if (SyncRideFilesCloudWorker.isRideFile(dir)) {
            boolean uploaded = false;
            state.update(DeviceState.TaskState.uploading, start);

            if (this.cancelled.get()) return true;

            Log.i(TAG, String.format("Trying to upload - %s", dir.getAbsolutePath()));
            Type type = new TypeToken<Map>() {
            }.getType();
            if (TPClient.SINGLETON.ready()) {
                try {
                    // Only the status code decides success; the response body is not used.
                    TPResponse<Map> response = TPClient.SINGLETON.doUpload(type, dir, "/rest/files/upload");
                    uploaded = (response.code == 200);
                    String msg = String.format("%d %s %s", response.code, response.result, response.error);
                } catch (IOException e) {
                    // treated as not uploaded
                }
            }

            if (uploaded) {
                // Deleting the uploaded file keeps it from being sent again on the next walk.
                dir.delete();
                final String message = String.format(GlobalService.getInstance().getLanguageString(
                        GlobalService.LanguageStringKey.upload_file_success), dir.getName());
                // A Toast needs a thread with a Looper, so it is posted to the main one rather
                // than shown from the worker thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                result = false;
            }
            state.update(DeviceState.TaskState.uploading, end);
        }

        return result;
    }

    /**
     * A file must end in .rde or .fit and must not be hidden, so ".a.fit" is ignored.
     */
    public static boolean isRideFile(File file) {
        return (file.getName().endsWith(".rde") || file.getName().endsWith(".fit")) && !file.getName().startsWith(".");
    }
}
