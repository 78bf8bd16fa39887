package valderex.com.au.ble.commands.v1;

import android.content.Context;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeoutException;

import valderex.com.au.ble.AbstractBleCommand;
import valderex.com.au.ble.BleDeviceControl;
import valderex.com.au.ble.IDashButtonListener;
import valderex.com.au.ble.commands.DashIO;
import valderex.com.au.dao.headunit.TPDevice;
import valderex.com.au.dao.headunit.dash.v1.BLEFile;
import valderex.com.au.devices.monitors.DeviceMonitor_TaskScheduler;
import valderex.com.au.devices.monitors.DeviceMonitor_TaskScheduler_DashV1;
import valderex.com.au.proto.Stages;
import valderex.com.au.services.GlobalService;
import valderex.com.au.services.IProgressUpdate;
import valderex.com.au.services.tasks.workers.v1.SyncConfigFilesDashV1Worker;
import valderex.com.au.services.tasks.workers.v1.SyncWorkoutFilesCloudV1Worker;

public class DashIO_V1 extends DashIO {
    private static final String LOG_TAG = "BLE:DashIO_V1";

    /**
     * Mount changes can take longer than other commands, so they get their own 10 second wait.
     */
    public static final Long SET_FS_TIMEOUT_MS = 10 * 1000L;

    public static final Set<String> DELETE_DIRS = new HashSet<>();
    public static final Set<String> DELETE_FILES = new HashSet<>();

    static {
        DELETE_DIRS.add(".Trashes");
        DELETE_FILES.add("._configs");
        DELETE_FILES.add("._nrf_update");
    }

    /**
     * A parent of "/" is special-cased so the result is "/name" rather than "//name". With no
     * parent, a bare name is resolved by getPath. If no rule matches, the bare name is returned
     * unchanged.
     */
    public static String getAbsolutePath(BLEFile file) {
        if(file.getPath() != null && file.getPath().equals("/"))
            return "/" + file.getFilename();
        else if(file.getPath() != null)
            return file.getPath() + "/" + file.getFilename();

        String path = file.getFilename();

        if(!path.contains("/")) {
            // There is only the filename. We need to determine where the file is located.
            String file_path = getPath(file.getFilename());
            if (file_path != null)
                path = file_path + '/' + file.getFilename();
        }

        return path;
    }

    /**
     * One shared zero-length file in app storage is reused for every empty upload. Returns null if
     * it cannot be created.
     */
    public static File getEmptyFile(Context context) {
        File fileFlag = new File(context.getFilesDir(), "empty");

        if(fileFlag.exists())
            return fileFlag;

        try {
            if(fileFlag.createNewFile())
                return fileFlag;
        } catch (IOException e) {
            Log.w(LOG_TAG, "getEmptyFile Create failed", e);
        }

        return null;
    }

    /**
     * Gets default path for a given file name.
     *
     * @param filename The filename to lookup
     * @return The path of the filename
     */
    public static String getPath(String filename) {
        // The first matching rule wins, so order matters. "stages_config.bin" must be tested
        // before the broader prefix and extension rules. Unknown names return null.
        if(filename.contains("/")) {
            // This is already a path
            return filename;
        } else if(filename.equals("stages_config.bin")) {
            return "/";
        } else if(filename.equals("act_index.bin") || filename.startsWith("act_")) {
            return "/configs";
        } else if(filename.equals("sensor_index.bin") || filename.startsWith("dev_")) {
            return "/devices";
        } else if(filename.equals("index.dif")) {
            return "/train/cal";
        } else if(filename.endsWith(SyncWorkoutFilesCloudV1Worker.WORKOUT_FILE_FORMAT.mExtension)) {
            return "/train/cal";
        } else if(filename.equals("update.cfg") || (filename.startsWith("dash") && filename.endsWith(".bin"))) {
            return "/nrf_update";
        } else if(filename.equals("stages_config.bin")) {
            return "/";
        }

        return null;
    }

    public interface BleFilenameFilter {
        boolean accept(BLEFile bleFile);
    }

    public final DeviceMonitor_TaskScheduler_DashV1 taskScheduler;
    public final File configCacheDir;

    /**
     * A concurrent queue, so listeners can be added or removed while events are delivered on
     * another thread.
     */
    public final Queue<IDashButtonListener> buttonListeners = new ConcurrentLinkedQueue<>();

    public DashIO_V1(Context context, TPDevice device, BleDeviceControl control) {
        super(device, control);

        this.taskScheduler = new DeviceMonitor_TaskScheduler_DashV1(this, device);
        this.configCacheDir = SyncConfigFilesDashV1Worker.getDeviceCachedConfigDir(context, device);
    }

    /**
     * Paths longer than 64 characters that contain a directory below the root are walked one
     * component at a time. Shorter paths, and names with no slash after the first character, are
     * sent in a single chdir command.
     */
    public boolean cd(String dir) {
        if(dir.lastIndexOf('/') > 0 && dir.length() > 64) {
            // Break a long path up into several cd calls.
            final String[] parts = dir.split("/");
            final List<String> partsList = new ArrayList<>();
            partsList.add("/" + parts[1]);

            for(int i=2; i<parts.length; i++)
                partsList.add(parts[i]);

            // If one step fails, the working directory is left at the last component that
            // succeeded.
            return cd(partsList);
        } else {
            final AbstractBleCommand<Boolean> cmd = new BleCommand_Dash_V1_ChdirFilesystem(dir);

            control.add(cmd);

            try {
                return cmd.getResult();
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    public boolean chatts(String filename, int flags) {
        filename = cwdIfRequired(filename);

        final AbstractBleCommand<Boolean> cmd = new BleCommand_Dash_V1_Chatts(filename, flags);
        control.add(cmd);

        try {
            return cmd.getResult();
        } catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * The pairing file is handled first, then the global config. The result reflects only the last
     * write actually attempted, so a successful global write hides a failed pairing write. Each
     * file is cleared only if its stored uuid matches userId. Any exception ends processing and
     * returns the result so far.
     */
    @Override
    public boolean clearPairedUser(long userId) {
        boolean result = false;

        try {
            Stages.pb_pairing pairingConfig = readPairingConfig(null);

            if(pairingConfig != null) {
                final Stages.pb_pairing.Builder builder = Stages.pb_pairing.newBuilder(pairingConfig);

                if(userId != builder.getUuid())
                    Log.i(LOG_TAG, "clearUser Not updating pairing in Pairing file as it does not contain the current user");
                else {
                    builder.setUuid(0L);
                    result = writePairingConfig(builder, null);
                }
            }

            Stages.pb_stages_cfg globalConfig = readGlobalConfig(null);

            if(globalConfig != null) {
                final Stages.pb_stages_cfg.Builder builder = Stages.pb_stages_cfg.newBuilder(globalConfig);

                if(userId != builder.getUuid())
                    Log.i(LOG_TAG, "clearUser Not updating pairing in Global Config file as it does not contain the current user");
                else {
                    builder.setUuid(0L);
                    result = writeGlobalConfig(builder, null);
                }
            }
        } catch (Exception e) { }

        return result;
    }

    /**
     * Names of 32 characters or fewer are passed through whole, directory included. Longer paths
     * first change into their directory, so only the bare name travels with the command. This
     * changes the device's working directory as a side effect.
     */
    public final String cwdIfRequired(String filename) {
        if(!filename.contains("/")) {
            // No directory included, so do nothing
        } else if (filename.length() > 32) { // Long path: change into its directory and keep only the name
            final String cwd = filename.substring(0, filename.lastIndexOf('/'));

            if(!cd(cwd))
                return null;

            filename = filename.substring(filename.lastIndexOf('/') + 1, filename.length());
        }

        return filename;
    }

    /**
     * Deletes a file from the filesystem.
     */
    public boolean delete(BLEFile file) {
        // The file's stored path is resolved first, so a BLEFile with only a filename is deleted
        // from its default directory.
        return delete(getAbsolutePath(file));
    }

    /**
     * Builds older than 2632, or with no known build, have no dismiss command. On those, a short
     * press of lapreturn is simulated to close the toast instead.
     */
    public boolean disposeToast() {
        if(device.getBuild() == null || device.getBuild() < 2632) {
            final BleCommand_Dash_V1_PushButton.BUTTONS b = BleCommand_Dash_V1_PushButton.BUTTONS.lapreturn;
            final BleCommand_Dash_V1_PushButton.BUTTON_PRESS p = BleCommand_Dash_V1_PushButton.BUTTON_PRESS.shortpress;

            final AbstractBleCommand<Boolean> cmd = new BleCommand_Dash_V1_PushButton(b, p);
            control.add(cmd);

            try {
                return cmd.getResult();
            } catch (InterruptedException e) {
            }
        } else {
            final AbstractBleCommand<Boolean> cmd = new BleCommand_Dash_V1_DismissNotification();
            control.add(cmd);

            try {
                return cmd.getResult();
            } catch (InterruptedException e) {
            }
        }

        return false;
    }

    /**
     * Downloads a file from the Dash to a specified output stream.
     *
     * @param filename The name of the file to download.
     * @param outputStream The stream to write the downloaded file to.
     * @param updateListener Optional listener that gets updates on progress of the download.
     * @return True if the file was successfully downloaded, else false.
     */
    public boolean download(String filename, OutputStream outputStream, IProgressUpdate updateListener) {
        filename = cwdIfRequired(filename);

        AbstractBleCommand<Boolean> cmd = new BleCommand_Dash_V1_ReadFile(filename, outputStream, updateListener);

        boolean result = false;

        try {
            control.add(cmd);
            result = cmd.getResult();
        } catch (InterruptedException e) { }

        return result;
    }

    /**
     * Lists files in the current working directory and returns the first
     * file whose name exactly matches the specified name. The name
     * must be specified without directory component (e.g. myfile.txt). If
     * the name cannot be found then this method will return null.
     *
     * @param filename The name of the file to find (without directory component).
     * @return A BleFile instance representing the found file, or null if the file was not found.
     */
    public BLEFile find(String filename) {
        // Only the current working directory is searched, so callers must cd first.
        final List<BLEFile> files = ls();

        if(files != null) {
            for (BLEFile file : files) {
                if (file.getFilename().equals(filename))
                    return file;
            }
        }

        return null;
    }

    /**
     * The firmware string is split at "+" into version and build. For example, "1.2.3+2700" stores
     * version "1.2.3" and build 2700. With no "+", or a non-numeric build, the build stays 9999.
     * That default passes every build gate below, so unknown firmware is treated as the newest.
     */
    @Override
    public boolean getAndUpdateDeviceInfo() {
        String fwVersion = getFirmware();

        Integer build = 9999;
        try {
            if (fwVersion != null && fwVersion.contains("+")) {
                String[] parts = fwVersion.split("\\+");
                String version = parts[0];
                // If this parse throws, fwVersion keeps the full unsplit string.
                build = Integer.valueOf(parts[1]);
                fwVersion = version;
            }
        } catch (Exception e) {
        }

        device.setFwVersion(fwVersion);

        device.setBuild(Double.valueOf(build));

        // Success requires both a firmware string and a serial number. The hardware version lookup
        // only adds information and does not affect the result.
        boolean deviceInfoReceived = fwVersion != null;

        boolean ok3 = getAndUpdateSerialNumber();


        // Only builds 2417 and newer answer the STM version query.
        if(device.getBuild() != null && device.getBuild() >= 2417) {
            final AbstractBleCommand<StmVersions> cmd = new BleCommand_Dash_V1_GetStmVersion();
            control.add(cmd);

            StmVersions versions = null;

            try {
                versions = cmd.getResult();
            } catch (InterruptedException e) {
            }

            if(versions != null && versions.version != null) {
                device.setHwVersion(versions.version);
                device.setHwBuild(Double.valueOf(versions.stm));
            }
        }

        return deviceInfoReceived && ok3;
    }

    @Override
    public DeviceMonitor_TaskScheduler getDeviceTaskScheduler() {
        return taskScheduler;
    }

    @Override
    public void reportDeviceRemoved() {

    }

    @Override
    public TPDevice.RideState getRideState() {
        final AbstractBleCommand<TPDevice.RideState> cmd = new BleCommand_Dash_V1_GetRideState();
        control.add(cmd);

        try {
            return cmd.getResult();
        } catch (InterruptedException e) {
            return TPDevice.RideState.unknown;
        }
    }

    /**
     * List the files in a directory on the filesystem that match the given filter.
     *
     * @param dir The directory to list.
     * @param filter The filter to apply to the files when listing.
     * @return A list of files in the directory.
     */
    public List<BLEFile> listDir(String dir, BleFilenameFilter filter) {
        // The directory is made absolute so the listing never depends on the current working
        // directory. The working directory is left at dir afterwards.
        if(dir.charAt(0) != '/')
            dir = "/" + dir;

        final boolean result = cd(dir);

        if(!result)
            return null;

        final List<BLEFile> result2 = ls();

        final Iterator<BLEFile> iter = result2.iterator();

        while(iter.hasNext()) {
            final BLEFile file = iter.next();

            // A null filter keeps every entry.
            if(filter == null)
                continue;

            if(!filter.accept(file))
                iter.remove();
        }

        return result2;
    }

    /**
     * Lists files in the current working directory.
     *
     * @return A list of files in the current working directory.
     */
    public List<BLEFile> ls() {
        // An unknown build is passed as 0.
        final AbstractBleCommand<List<BLEFile>> cmd = new BleCommand_Dash_V1_ListFilesystem(device.getBuild() == null ? 0 : device.getBuild().intValue());
        control.add(cmd);

        try {
            return cmd.getResult();
        } catch (InterruptedException e) {
            return null;
        }
    }

    /**
     * Makes a new directory on the filesystem
     * @param dirname The name of the directory, including path.
     * @return True if successful, else false.
     */
    public boolean mkdir(String dirname) {
        final AbstractBleCommand<Boolean> cmd = new BleCommand_Dash_V1_Mkdir(dirname);
        control.add(cmd);

        try {
            return cmd.getResult();
        } catch (InterruptedException e) {
            return false;
        }
    }

    public void onButtonEvent(BleCommand_Dash_V1_PushButton.BUTTONS button, BleCommand_Dash_V1_PushButton.BUTTON_PRESS buttonPress) {
        // The lock is held while every listener runs. A listener that throws is skipped, so the
        // remaining listeners still receive the event.
        synchronized (buttonListeners) {
            for (IDashButtonListener listener : buttonListeners) {
                try {
                    listener.onButton(button, buttonPress);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Reads a text file from the filesystem and returns the result as a string.
     * @param filename The name of the file to read.
     * @return The contents of the file as a string or null if unable to read.
     */
    public String read(String filename, IProgressUpdate listener) {
        final ByteArrayOutputStream bo = new ByteArrayOutputStream();

        if(download(filename, bo, listener)) {
            String string;

            try {
                // Content is decoded as UTF-8. The platform default is used only if the runtime
                // lacks that charset.
                string = new String(bo.toByteArray(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.w(LOG_TAG, "read Unsupported encoding, using default");
                string = new String(bo.toByteArray());
            }

            return string;
        }

        return null;
    }

    /**
     * Read the global config from the Dash. If the file cannot be read or parsed, then null is
     * returned.
     *
     * @return The protocol buffer read from the Dash, or null.
     */
    public Stages.pb_stages_cfg readGlobalConfig(IProgressUpdate updateListener) {
        ByteArrayOutputStream bo = null;

        try {
            bo = new ByteArrayOutputStream();

            // The global config is always read from the root path, regardless of the working
            // directory. An interrupted or unparsable read returns null.
            final AbstractBleCommand<Boolean> cmd = new BleCommand_Dash_V1_ReadFile("/stages_config.bin", bo, updateListener);
            control.add(cmd);

            final Boolean result = cmd.getResult();

            //noinspection ConstantConditions
            if(result)
                return Stages.pb_stages_cfg.parseFrom(bo.toByteArray());
        } catch (InvalidProtocolBufferException e) {
            Log.e(getClass().getSimpleName(), "Unable to parse global config", e);
        } catch (InterruptedException e) {
        } finally {
            try {
                if(bo != null)
                    bo.close();
            } catch (IOException e) {
            }
        }

        return null;
    }

    /**
     * Read the pairing config from the Dash. If the file cannot be read or parsed, then null is
     * returned.
     *
     * @return The protocol buffer read from the Dash, or null.
     */
    public Stages.pb_pairing readPairingConfig(IProgressUpdate updateListener) {
        ByteArrayOutputStream bo = null;

        try {
            bo = new ByteArrayOutputStream();

            final AbstractBleCommand<Boolean> cmd = new BleCommand_Dash_V1_ReadFile("/pairing.bin", bo, updateListener);
            control.add(cmd);

            final Boolean result = cmd.getResult();

            //noinspection ConstantConditions
            if(result)
                return Stages.pb_pairing.parseFrom(bo.toByteArray());
        } catch (InvalidProtocolBufferException e) {
            Log.e(LOG_TAG, "Unable to parse pairing config", e);
        } catch (InterruptedException e) {
        } finally {
            try {
                if(bo != null)
                    bo.close();
            } catch (IOException e) { }
        }

        return null;
    }

    /**
     * Read the system info from the Dash. If the file cannot be read or parsed, then null is
     * returned.
     *
     * @return The protocol buffer read from the Dash, or null.
     */
    public Stages.pb_system_info readSystemConfig(IProgressUpdate updateListener) {
        ByteArrayOutputStream bo = null;

        try {
            bo = new ByteArrayOutputStream();

            final AbstractBleCommand<Boolean> cmd = new BleCommand_Dash_V1_ReadFile("/system_info.bin", bo, updateListener);
            control.add(cmd);

            final Boolean result = cmd.getResult();

            //noinspection ConstantConditions
            if(result)
                return Stages.pb_system_info.parseFrom(bo.toByteArray());
        } catch (InvalidProtocolBufferException e) {
            Log.e(LOG_TAG, "Unable to parse system config", e);
        } catch (InterruptedException e) {
        } finally {
            try {
                if(bo != null)
                    bo.close();
            } catch (IOException e) { }
        }

        return null;
    }

    public boolean reload() {
        final AbstractBleCommand<Boolean> cmd = new BleCommand_Dash_V1_Reload();
        control.add(cmd);

        try {
            return cmd.getResult();
        } catch (InterruptedException e) {
            return false;
        }
    }

    public boolean reset() {
        final AbstractBleCommand<Boolean> cmd = new BleCommand_Dash_V1_Reset();
        control.add(cmd);

        try {
            return cmd.getResult();
        } catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * Removes a directory from the filesystem. If it is not empty,
     * then the directory and it's contents is deleted.
     *
     * @param dirname The name of the directory to delete.
     * @return True if successful, else false.
     */
    public boolean rmdir(String dirname) {
        // Equivalent to the two-argument form with no progress reporting.
        return rmdir(dirname, null);
    }

    /**
     * The toast is shown before the mount change and dismissed in finally, but only if it was
     * actually displayed. Interruption, or no answer within SET_FS_TIMEOUT_MS (10 seconds),
     * returns false.
     */
    public boolean setFilesystemMode(boolean mount, boolean showLoadingScreen) {
        final String loadingMessage = String.format(GlobalService.getInstance().getLanguageString(GlobalService.LanguageStringKey.sync_enable_fs_toast));
        boolean loadingScreenShown = false;

        if (showLoadingScreen) {
            loadingScreenShown = showToast(loadingMessage, 1, 1000);
        }

        final AbstractBleCommand<Boolean> cmd = new BleCommand_Dash_V1_SetFilesystemMode(mount);
        control.add(cmd);

        try {
            return cmd.getResult(SET_FS_TIMEOUT_MS);
        } catch (InterruptedException e) {
        } catch (TimeoutException e) {
        } finally {
            if(loadingScreenShown) {
                disposeToast();
            }
        }

        return false;
    }

    @Override
    public boolean showPin(String pin) {
        return showToast(pin, 0, 1000);
    }

    /**
     * The switch uses ordinals, so reordering or inserting DashNotificationId constants silently
     * changes which duration each notification gets. Cases 1–5 and 8 use a duration of 0; the
     * others use 1000. Unlisted ordinals return false.
     */
    @Override
    public boolean showToast(DashNotificationId mask, String text) {
        // Cases follow the declaration order of DashNotificationId
        switch (mask.ordinal()) {
            case 0:
                return showToast(text, 0, 1000);
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 8:
                return showToast(text, 0, 0);
            case 6:
            case 7:
                return showToast(text, 0, 1000);
        }

        return false;
    }

    /**
     * Uploads a local file to the filesystem.
     *
     * @param filename The name of the file to write (with or without path).
     * @param file The local file with the data to write.
     * @return True if successful, otherwise false.
     */
    public boolean upload(String filename, File file, IProgressUpdate updateListener) {
        filename = cwdIfRequired(filename);

        final BleCommand_Dash_V1_WriteFile cmd = new BleCommand_Dash_V1_WriteFile(filename, file, updateListener);
        control.add(cmd);

        try {
            final Boolean success = cmd.getResult();

            // A null result from the command counts as failure, just like false.
            if(success == null || !success)
                return false;
        } catch (InterruptedException e) {
            return false;
        }

        if(GlobalService.getInstance().isDebug())
            Log.i(LOG_TAG, String.format("Upload file to Dash complete.\n\nLength: %d\n\nMs: %d\n\nBytes/sec: %.1f", file.length(), cmd.getTransferMs(), cmd.getTransferBytesSec()));

        return true;
    }

    public boolean writeEmptyFile(Context context, String filename, boolean flash) {
        final File fileFlag = getEmptyFile(context);

        // The upload must succeed before the flag is applied. The chatts result is ignored, so
        // true means only that the upload worked.
        if(fileFlag != null && fileFlag.exists() && upload(filename, fileFlag, null)) {
            if(flash)
                chatts(filename, 34);

            return true;
        }

        return false;
    }
    
    /**
     * Writes the given protocol buffer to Dash by writing to a file in cache and then copying it to
     * Dash.
     *
     * @param builder The protocol buffer for the file.
     * @param updateListener Progress listener for Dash upload
     * @return True if the command was successful, otherwise false.
     */
    public boolean writeGlobalConfig(Stages.pb_stages_cfg.Builder builder, IProgressUpdate updateListener) {
        final File file = new File(configCacheDir, "stages_config.bin");

        FileOutputStream outputStream = null;

        try {
            // Replace any existing cached copy
            if(!file.exists() || file.delete())
                file.createNewFile();

            outputStream = new FileOutputStream(file);

            builder.build().writeTo(outputStream);
            // The stream is closed before the upload so that all bytes are on disk when the write
            // command reads the file. The second close in finally covers the exception paths.
            outputStream.flush();

            try {
                outputStream.close();
            } catch (IOException e) {
            }

            // The target is always the root file "/stages_config.bin", the same path
            // readGlobalConfig reads.
            final AbstractBleCommand<Boolean> cmd = new BleCommand_Dash_V1_WriteFile("/stages_config.bin", file, updateListener);
            control.add(cmd);

            return cmd.getResult();
        } catch (IOException e) {
            Log.w(LOG_TAG, "writeGlobalConfig write failed", e);
        } catch (InterruptedException e) {
        } finally {
            if(outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
            }
        }

        return false;
    }

    /**
     * Writes the given protocol buffer to Dash by writing to a file in cache and then copying it to
     * Dash.
     *
     * @param builder The protocol buffer for the file.
     * @param updateListener Progress listener for Dash upload
     * @return True if the command was successful, otherwise false.
     */
    public boolean writePairingConfig(Stages.pb_pairing.Builder builder, IProgressUpdate updateListener) {
        final File file = new File(configCacheDir, "pairing.bin");

        FileOutputStream outputStream = null;

        try {
            // The cache directory may not exist yet on first use.
            if(!configCacheDir.exists())
                configCacheDir.mkdirs();

            // Replace any existing cached copy
            if(!file.exists() || file.delete())
                file.createNewFile();

            // The local file is only a staging copy. The device path "/pairing.bin" is fixed,
            // whatever name is used locally.
            outputStream = new FileOutputStream(file);

            builder.build().writeTo(outputStream);
            outputStream.flush();

            try {
                outputStream.close();
            } catch (IOException e) {
            }

            final AbstractBleCommand<Boolean> cmd = new BleCommand_Dash_V1_WriteFile("/pairing.bin", file, updateListener);
            control.add(cmd);

            return cmd.getResult();
        } catch (IOException e) {
            Log.w(LOG_TAG, "writePairingConfig Write failed", e);
        } catch (InterruptedException e) {
        } finally {
            if(outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
            }
        }

        return false;
    }

    /**
     * Deletes a file from the filesystem.
     * @param filename The name of the file to delete (with or without path).
     * @return True is successful, else false.
     */
    public boolean delete(String filename) {
        // Long paths cd into their directory first, which changes the working directory for later
        // commands.
        filename = cwdIfRequired(filename);

        final AbstractBleCommand<Boolean> cmd = new BleCommand_Dash_V1_DeleteFile(filename);
        control.add(cmd);

        try {
            return cmd.getResult();
        } catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * Removes a directory from the filesystem. If it is not empty,
     * then the directory and it's contents is deleted.
     *
     * @param dirname The name of the directory to delete.
     * @param updateListener Listener for updates.
     * @return True if successful, else false.
     */
    public boolean rmdir(String dirname, final IProgressUpdate updateListener) {
        if(updateListener != null) {
            updateListener.onStart();
        }

        // Builds below 2938 need the directory emptied before it can be removed. This is done
        // recursively, one file or subdirectory at a time. With an unknown build, the
        // delete-directory command is sent directly.
        if(device.getBuild() != null && device.getBuild() < 2938) {
            final List<BLEFile> files = listDir(dirname, null);

            if(files == null) {
                if(updateListener != null) {
                    updateListener.onFinish();
                }

                return false;
            }

            final Iterator<BLEFile> iter = files.iterator();

            int max = files.size();
            int current = 0;

            while(iter.hasNext()) {
                final BLEFile file = iter.next();

                if(file.getFilename().equals(".") || file.getFilename().equals("..")) {
                    // If we don't remove this from the list, then we will call rmdir recursively
                    // on these, and this will result in infinite recursion.
                    iter.remove();
                } else if (file.isDirectory() && rmdir(dirname + "/" + file.getFilename())) {
                    iter.remove();
                } else if (file.isFile() && delete(dirname + "/" + file.getFilename())) {
                    iter.remove();
                }

                if(updateListener != null) {
                    // Progress is the percentage of entries visited. For example, the third of
                    // four entries reports 75.
                    updateListener.onProgress(Double.valueOf((double)++current / (double)max * 100d).intValue());
                }
            }

            // Entries still in the list could not be removed, so the directory delete is not
            // attempted and false is returned.
            final boolean empty = files.size() == 0;

            if (!empty) {
                if(updateListener != null) {
                    updateListener.onFinish();
                }

                return false;
            }
        }

        final AbstractBleCommand<Boolean> cmd = new BleCommand_Dash_V1_DeleteDirectory(dirname);
        control.add(cmd);

        try {
            return cmd.getResult();
        } catch (InterruptedException e) {
            return false;
        } finally {
            if(updateListener != null)
                updateListener.onFinish();
        }
    }

    /**
     * Like the two-argument overload, this depends on ordinal positions of DashNotificationId.
     */
    @Override
    public boolean showToast(DashNotificationId mask, String line1, String line2) {
        // Cases follow the declaration order of DashNotificationId
        switch (mask.ordinal()) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 8:
                // Ignore line1 and show line 2 only
                if(line2 != null)
                    return showToast(mask, line2);
                break;
            case 4:
                // Only line2 is fed into the call format string; line1 is dropped.
                return showToast(mask, String.format(GlobalService.getInstance().getLanguageString(GlobalService.LanguageStringKey.incoming_call), line2));
            case 5:
                // line1 fills the SMS format string, and line2 is appended after a space.
                return showToast(mask, String.format(GlobalService.getInstance().getLanguageString(GlobalService.LanguageStringKey.incoming_sms), line1) + " " + line2);
            case 6:
                // Cases 6 and 7 ignore both lines and show a fixed localized reminder.
                return showToast(mask, GlobalService.getInstance().getLanguageString(GlobalService.LanguageStringKey.pref_enable_reminder_drink_toast));
            case 7:
                return showToast(mask, GlobalService.getInstance().getLanguageString(GlobalService.LanguageStringKey.pref_enable_reminder_eat_toast));
        }

        return false;
    }

    public boolean showToast(String string, int bits, int duration) {
        final AbstractBleCommand<Boolean> cmd = new BleCommand_Dash_V1_PushNotice2(bits, duration, string);
        control.add(cmd);

        try {
            final Boolean result = cmd.getResult();

            return result != null && result;
        } catch (InterruptedException e) {
        }

        return false;
    }

    /**
     * Consumes the list as it goes, so the caller's list is emptied. Stops at the first failing
     * cd. An empty list succeeds without sending anything.
     */
    public final boolean cd(List<String> dirs) {
        if(dirs.size() > 0) {
            if(!cd(dirs.remove(0)))
                return false;

            return cd(dirs);
        } else
            return true;
    }
}
