package valderex.com.au.services.tasks.workers.v2;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

import valderex.com.au.ble.commands.DashIO;
import valderex.com.au.ble.commands.v2.DashIO_V2;
import valderex.com.au.ble.commands.v2.SyncType;
import valderex.com.au.ble.commands.v2.messages.operations.request.ClosePutFileRequest;
import valderex.com.au.services.tasks.DeviceState;

/**
 * Responsible for uploading files found under internal memory directory 'Files/shared/&lt;mac&gt;'. Any file found in
 * this directory will be copied to folder 'add_files' on Dash.
 *
 */
public class SyncSharedFilesDashV2Worker extends AbstractDashV2Worker {

    /**
     * @param dashIO dash to communicate with
     */
    public SyncSharedFilesDashV2Worker(final DashIO_V2 dashIO) {
        // Binds this worker to the shared-files sync type, which the base class receives with the
        // Dash I/O.
        super(dashIO, SyncType.SHARED);
    }

    /**
     * Builds cached files directory for the given MAC address.
     * @param context App context
     * @param mac The MAC address
     * @return folder containing shared files for Dash with MAC address
     */
    public static File getCachedSharedFileDir(final Context context, final String mac) {
        // One folder per Dash, keyed by the MAC string as given, under the app's private files
        // directory.
        return new File(context.getFilesDir(), String.format("shared/%s", mac));
    }

    /**
     * Process all files in the shared files directory, copying them to Dash. Successfully copied files will be
     * deleted.
     *
     * @param context android app context
     * @return true if no file failed to copy or delete
     */
    public boolean process(final Context context) {
        // Load list of shared files for this Dash
        final File cachedSharedDir = getCachedSharedFileDir(context, dashio.device.getMac());
        // Set by any failed checksum, upload or delete. Remaining files are still attempted after
        // a failure.
        boolean write_error = false;

        // Process if directory exists
        if (cachedSharedDir.exists()) {
            // Process each file

            // For each shared file copy to device then delete from flash.
            final File[] sharedFiles = cachedSharedDir.listFiles();
            // listFiles returns null when the path is not a directory or cannot be read. In that
            // case nothing is uploaded and the result stays true.
            if (sharedFiles != null) {
                final int shared_file_count = sharedFiles.length;

                // Counts files attempted, not files uploaded, so progress still advances past
                // failures.
                int currentStep = 0;
                for (final File file : sharedFiles) {
                    final String toName = "add_files" + File.separator + file.getName();
                    // Each file owns the progress slice between its own step and the next step,
                    // out of the total file count.
                    final int percent_start = DeviceState.percent(currentStep, shared_file_count);
                    final int percent_end = DeviceState.percent(currentStep + 1, shared_file_count);
                    try {
                        final long expectedCrc32 = FileUtils.checksumCRC32(file);
                        // Progress is moved to the slice start before the upload, so the tracker
                        // reports within this file's range.
                        state.update(dashio.device, DeviceState.TaskType.shared, null, DeviceState.TaskState.writing, percent_start);
                        if (dashio.upload(toName, file, expectedCrc32, ClosePutFileRequest.OpCode.SAVE_GENERIC,
                                DashIO.getProgressTracker(state, null, DeviceState.TaskState.writing, percent_start, percent_end))) {
                            // Only delete the file on success
                            if (!file.delete()) {
                                // The file was uploaded but stays on disk, so it will be uploaded
                                // again on the next run.
                                Log.w("SyncSharedDshV2Wrkr", String.format("Failed to delete file %s", file.getAbsolutePath()));
                                write_error = true;
                            }
                        } else {
                            Log.w("SyncSharedDshV2Wrkr", String.format("process: BLE write failed for %s", toName));
                            write_error = true;
                        }
                    } catch (final IOException e) {
                        Log.w("SyncSharedDshV2Wrkr", String.format("process: failed to sync %s", toName), e);
                        write_error = true;
                    }
                    // Progress always reaches the slice end, whatever the outcome for this file.
                    state.update(DeviceState.TaskState.writing, percent_end);

                    currentStep++;
                }
            }

        } else {
            Log.w("SyncSharedDshV2Wrkr", String.format("Process cache directory '%s' does not exist. Exiting.", cachedSharedDir));
        }

        // True only if every listed file was uploaded and deleted, or if no directory was found.
        return !write_error;
    }

    @Override
    public boolean run(final Context context, final DeviceState _state) {
        // State must be set before process, because process reports progress through it.
        state = _state;
        try {
            return process(context);
        } catch (final Exception e) {
            log_e(e);
            return false;
        }
    }
}
