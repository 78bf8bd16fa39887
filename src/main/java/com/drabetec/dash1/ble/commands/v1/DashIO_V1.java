/*
 * Wraps a connected device's file system and on-screen notices in blocking calls. Each operation
 * builds a command object, queues it on the shared control with control.add and waits on
 * getResult, so an interrupt becomes false or null. The device keeps a current directory: cd,
 * cwdIfRequired and listDir change it, and long paths are split into a directory change plus a
 * short name before a file command runs. The config writers serialize protobuf builders into a
 * local cache file and then upload that file. The readers download straight into memory and parse
 * the bytes.
 */
package com.drabetec.dash1.ble.commands.v1;

import android.content.Context;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.drabetec.dash1.ble.AbstractBleCommand;
import com.drabetec.dash1.ble.BleDeviceControl;
import com.drabetec.dash1.ble.IDashButtonListener;
import com.drabetec.dash1.ble.commands.DashIO;
import com.drabetec.dash1.monitors.DeviceMonitor_TaskScheduler;
import com.drabetec.dash1.monitors.DeviceMonitor_TaskScheduler_DashV1;
import com.drabetec.link.device.Dash1;
import com.drabetec.link.services.GlobalService;
import com.drabetec.link.tasks.ProgressUpdater;
import com.drabetec.link.tasks.tasks.workers.v1.SyncConfigFilesDashV1Worker;
import com.drabetec.link.tasks.tasks.workers.v1.SyncWorkoutFilesCloudV1Worker;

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

import valderex.com.au.dao.headunit.dash.v1.BLEFile;
import valderex.com.au.proto.Stages;

public class DashIO_V1 extends DashIO {

    /**
     * listDir keeps only the entries for which accept returns true; a null filter keeps every
     * entry.
     */
    public interface BleFilenameFilter {
        boolean accept(BLEFile file);
    }

    /**
     * Upper bound for the wait in setFilesystemMode; when it passes, that method returns false
     * instead of blocking further.
     */
    @SuppressWarnings("FieldCanBeLocal")
    public static final Long SET_FS_TIMEOUT_MS = 10000L;

    /**
     * Both sets are public, mutable HashSets filled once by the static block below, so a change
     * made anywhere is seen by every user of the class.
     */
    public static final Set<String> DELETE_DIRS = new HashSet<>();
    public static final Set<String> DELETE_FILES = new HashSet<>();
    static {
        DELETE_DIRS.add(".Trashes");
        DELETE_FILES.add("._configs");
        DELETE_FILES.add("._nrf_update");
    }

    public final DeviceMonitor_TaskScheduler_DashV1 taskScheduler;
    public final Queue<IDashButtonListener> buttonListeners;
    /**
     * Local staging directory: writeGlobalConfig and writePairingConfig serialize into files here
     * before uploading them to the device.
     */
    public final File configCacheDir;

    public DashIO_V1(Context ctx, Dash1 device, BleDeviceControl control) {
        super(device, control);
        this.buttonListeners = new ConcurrentLinkedQueue<>();
        // The scheduler is given this instance, so its work goes through the same control and
        // shares the device's current directory with these methods.
        this.taskScheduler = new DeviceMonitor_TaskScheduler_DashV1(this, device);
        this.configCacheDir = SyncConfigFilesDashV1Worker.getDeviceCachedConfigDir(ctx, device);

        // Register the task scheduler as a listener and start it if the device is already connected
        DeviceMonitor_TaskScheduler deviceMonitor = this.taskScheduler;
        // The contains check keeps the listener queue free of a duplicate entry, and onConnect
        // runs only if the offer actually added the scheduler.
        if (!this.control.listeners.contains(deviceMonitor)) {
            if (this.control.listeners.offer(deviceMonitor)) {
                if (this.control.device.isConnected()) {
                    deviceMonitor.onConnect(ctx);
                }
            }
        }
    }

    /**
     * A non-null path is joined to the filename, and a root path of "/" is not doubled. With a
     * null path, a bare name is placed by getPath, so "act_12.bin" becomes "/configs/act_12.bin".
     * A name already holding a slash, or one getPath does not know, comes back unchanged.
     */
    public static String getAbsolutePath(BLEFile file) {

        if (file.getPath() != null && file.getPath().equals("/")) {
            return "/" + file.getFilename();
        } else if (file.getPath() != null) {
            return file.getPath() + "/" + file.getFilename();
        }

        String filename = file.getFilename();
        if (!filename.contains("/")) {
            String dir = getPath(filename);
            if (dir != null) {
                filename = dir + "/" + filename;
            }
        }

        return filename;
    }

    /**
     * Reuses a single zero-length file named "empty" in the app's files directory. It returns null
     * only when that file is missing and cannot be created.
     */
    public static File getEmptyFile(Context ctx) {
        File file = new File(ctx.getFilesDir(), "empty");
        if (file.exists()) {
            return file;
        }

        try {
            if (file.createNewFile()) {
                return file;
            }
        } catch (IOException e) {
            Log.w("BLE:DashIO_V1", "getEmptyFile Create failed", e);
        }

        return null;
    }

    /**
     * Maps a bare device filename to the directory it lives in, chosen by exact name, prefix or
     * extension; the first matching branch wins. A name that already holds a slash is returned
     * whole as its own path, and an unknown name gives null.
     */
    public static String getPath(String filename) {
        if (filename.contains("/")) {
            return filename;
        }

        if (filename.equals("stages_config.bin")) {
            return "/";
        } else if (filename.equals("act_index.bin") || filename.startsWith("act_")) {
            return "/configs";
        } else if (filename.equals("sensor_index.bin") || filename.startsWith("dev_")) {
            return "/devices";
        } else if (filename.equals("index.dif")) {
            return "/train/cal";
        } else if (filename.endsWith(SyncWorkoutFilesCloudV1Worker.WORKOUT_FILE_FORMAT.getExtension())) {
            return "/train/cal";
        } else if (filename.equals("update.cfg")) {
            return "/nrf_update";
        } else if (filename.startsWith("dash") && filename.endsWith(".bin")) {
            return "/nrf_update";
        }

        if (filename.equals("stages_config.bin")) {
            return "/";
        }

        return null;
    }

    /**
     * A path longer than 64 characters with a slash after the first character is split into steps.
     * For example, "/train/cal/<long name>" splits to ["", "train", "cal", "<long name>"] and
     * becomes the list ["/train", "cal", "<long name>"], which cd(List) enters one level at a
     * time. Shorter paths go to the device in a single command.
     */
    public boolean cd(String dir) {
        final int rootIdx = dir.lastIndexOf('/');
        if (rootIdx > 0 && dir.length() > 64) {
            String[] parts = dir.split("/");
            List<String> list = new ArrayList<>();
            list.add("/" + parts[1]);
            for (int i = 2; i < parts.length; i++) {
                list.add(parts[i]);
            }
            return cd(list);
        }

        AbstractBleCommand<Boolean> cmd = new BleCommand_Dash_V1_ChdirFilesystem(dir);
        control.add(cmd);
        Boolean result;
        try {
            // Blocks until the device answers; an interrupt is reported as a failed change of
            // directory.
            result = cmd.getResult();
        } catch (InterruptedException e) {
            result = false;
        }
        return result;
    }

    /**
     * Like delete and upload, this first passes the name through cwdIfRequired, so a long path may
     * change the device's current directory before the command runs. opts is passed to the command
     * unchanged.
     */
    public boolean chatts(String filename, int opts) {
        String file = cwdIfRequired(filename);

        BleCommand_Dash_V1_Chatts cmd = new BleCommand_Dash_V1_Chatts(file, opts);
        control.add(cmd);

        Boolean result;
        try {
            result = cmd.getResult();
        } catch (InterruptedException e) {
            result = false;
        }
        return result;
    }

    /**
     * Clears the user from the pairing and the global config files, where they hold the given user;
     * returns whether the last of those writes succeeded.
     */
    public boolean clearUser(long userId) {
        boolean result = false;

        try {
            // Each file is checked and written on its own, so a uuid mismatch in the pairing file
            // does not stop the global config from being cleared. For example, pairing uuid 42
            // with userId 42 is rewritten (true), and global uuid 7 is skipped, so the result
            // stays true.
            Stages.pb_pairing pairingConfig = readPairingConfig(null);

            if (pairingConfig != null) {
                final Stages.pb_pairing.Builder builder = Stages.pb_pairing.newBuilder(pairingConfig);

                if (userId != builder.getUuid())
                    Log.i("BLE:DashIO_V1", "clearUser Not updating pairing in Pairing file as it does not contain the current user");
                else {
                    builder.setUuid(0L);
                    result = writePairingConfig(builder, null);
                }
            }

            Stages.pb_stages_cfg globalConfig = readGlobalConfig(null);

            if (globalConfig != null) {
                final Stages.pb_stages_cfg.Builder builder = Stages.pb_stages_cfg.newBuilder(globalConfig);

                if (userId != builder.getUuid())
                    Log.i("BLE:DashIO_V1", "clearUser Not updating pairing in Global Config file as it does not contain the current user");
                else {
                    builder.setUuid(0L);
                    result = writeGlobalConfig(builder, null);
                }
            }
        } catch (Exception e) { }

        return result;
    }

    /**
     * Bare names and paths of up to 32 characters are passed through whole. A longer path first
     * changes to its parent directory and then returns only the last segment. For example, a
     * 41-character "/train/cal/<name>" runs cd("/train/cal") and returns "<name>". The result is
     * null when that cd fails. The device's current directory stays changed afterwards.
     */
    public final String cwdIfRequired(String filename) {
        final int rootIdx = filename.indexOf('/');
        if (rootIdx < 0) {
            return filename;
        } else if (filename.length() > 32) {
            String cwd = filename.substring(0, filename.lastIndexOf('/'));
            if (!cd(cwd)) {
                return null;
            }

            filename = filename.substring(filename.lastIndexOf('/')+1, filename.length());
        }
        return filename;
    }

    public boolean delete(String filename) {
        String file = cwdIfRequired(filename);

        BleCommand_Dash_V1_DeleteFile cmd = new BleCommand_Dash_V1_DeleteFile(file);
        control.add(cmd);

        Boolean result;
        try {
            result = cmd.getResult();
        } catch (InterruptedException e) {
            result = false;
        }
        return result;
    }

    public boolean disposeToast() {
        boolean result = false;

        // Builds at or above 2632 get a direct dismiss command. A null build, or an older one,
        // falls back to a short press of the lapreturn button. In both cases an interrupt leaves
        // the result false.
        if (null != device.getBuild() && device.getBuild() >= 2632) {
            AbstractBleCommand<Boolean> cmd = new BleCommand_Dash_V1_DismissNotification();
            control.add(cmd);

            try {
                result = cmd.getResult();
            } catch (InterruptedException e) {
            }
        } else {
            BleCommand_Dash_V1_PushButton.BUTTONS button = BleCommand_Dash_V1_PushButton.BUTTONS.lapreturn;
            BleCommand_Dash_V1_PushButton.BUTTON_PRESS longpress = BleCommand_Dash_V1_PushButton.BUTTON_PRESS.shortpress;

            final AbstractBleCommand<Boolean> cmd = new BleCommand_Dash_V1_PushButton(button, longpress);
            control.add(cmd);
            try {
                result = cmd.getResult();
            } catch (InterruptedException e) {
            }
        }
        return result;
    }

    /**
     * The device writes the file's bytes into os as they arrive. The call returns true only when
     * the command reports success, and an interrupt returns false.
     */
    public boolean download(String filename, OutputStream os, ProgressUpdater updater) {
        String file = cwdIfRequired(filename);

        BleCommand_Dash_V1_ReadFile cmd = new BleCommand_Dash_V1_ReadFile(file, os, updater);
        try {
            control.add(cmd);
            if (cmd.getResult()) {
                return true;
            }
        } catch (InterruptedException e) {
        }

        return false;
    }

    public List<BLEFile> listDir(String dir, BleFilenameFilter filenameFilter) {
        // A relative name is made absolute, so "train/cal" becomes "/train/cal", because the
        // listing is of the device's current directory after this cd.
        if (!cd(dir.charAt(0) != '/' ? "/" + dir : dir)) {
            return null;
        }

        List<BLEFile> list = ls();
        Iterator<BLEFile> iter = list.iterator();
        // Filtering removes entries through the iterator, so the returned list is the same object
        // that ls produced, trimmed in place.
        while (iter.hasNext()) {
            BLEFile file = iter.next();
            if (null != filenameFilter && !filenameFilter.accept(file)) {
                iter.remove();
            }
        }

        return list;
    }

    public List<BLEFile> ls() {
        // The build is passed to the listing command as an int, truncating any fraction; an
        // unknown build is sent as 0.
        Double build = device.getBuild();
        if (null == build) {
            build = 0d;
        }

        BleCommand_Dash_V1_ListFilesystem cmd = new BleCommand_Dash_V1_ListFilesystem(build.intValue());
        control.add(cmd);
        List<BLEFile> result = null;
        try {
            result = cmd.getResult();
        } catch (InterruptedException e) {
        }

        return result;
    }

    public boolean mkdir(String dir) {
        // Unlike the file commands, the directory name goes to the device as given, with no
        // cwdIfRequired split.
        BleCommand_Dash_V1_Mkdir cmd = new BleCommand_Dash_V1_Mkdir(dir);
        control.add(cmd);

        Boolean result;
        try {
            result = cmd.getResult();
        } catch (InterruptedException e) {
            result = false;
        }
        return result;
    }

    public String read(String filename, ProgressUpdater updater) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (download(filename, baos, updater)) {
            try {
                // Java platforms are required to support UTF-8, so the fallback to the default
                // charset below is a guard only.
                return new String(baos.toByteArray(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.w("BLE:DashIO_V1", "read Unsupported encoding, using default");
                return new String(baos.toByteArray());
            }
        } else {
            return null;
        }
    }

    public Stages.pb_stages_cfg readGlobalConfig(ProgressUpdater updater) {
        String glbFilename = "/stages_config.bin";
        Stages.pb_stages_cfg glb = null;

        ByteArrayOutputStream glbBAOS = null;
        try {
            glbBAOS = new ByteArrayOutputStream();
            // Reads the absolute root path directly with no cd. The result is null when the read
            // fails, the wait is interrupted or the bytes are not a valid pb_stages_cfg.
            AbstractBleCommand<Boolean> cmd = new BleCommand_Dash_V1_ReadFile(glbFilename, glbBAOS, null);
            control.add(cmd);
            if (cmd.getResult()) {
                glb = Stages.pb_stages_cfg.parseFrom(glbBAOS.toByteArray());
            }

        } catch (InterruptedException e) {

        } catch (InvalidProtocolBufferException e) {
            Log.e(getClass().getSimpleName(), "Unable to parse global config", e);

        } finally {
            try {
                if (null != glbBAOS) {
                    glbBAOS.close();
                }
            } catch (IOException e) {}
        }
        return glb;
    }

    public Stages.pb_pairing readPairingConfig(ProgressUpdater updater) {
        String filename = "/pairing.bin";
        Stages.pb_pairing pairing = null;

        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            // Same flow as readGlobalConfig, but for the pairing file; a parse failure is logged
            // and null is returned.
            AbstractBleCommand<Boolean> cmd = new BleCommand_Dash_V1_ReadFile(filename, baos, null);
            control.add(cmd);
            if (cmd.getResult()) {
                pairing = Stages.pb_pairing.parseFrom(baos.toByteArray());
            }

        } catch (InterruptedException e) {

        } catch (InvalidProtocolBufferException e) {
            Log.e("BLE:DashIO_V1", "Unable to parse pairing config", e);

        } finally {
            try {
                if (null != baos) {
                    baos.close();
                }
            } catch (IOException e) {}
        }
        return pairing;
    }

    public boolean rmdir(String dir) {
        return rmdir(dir, null);
    }

    public boolean setFilesystemMode(boolean isEnabled, boolean showToast) {
        boolean toasted = false;

        // The toast text is fetched even when no toast will be shown.
        String toastText = GlobalService.getInstance().getLanguageString(GlobalService.LanguageStringKey.sync_enable_fs_toast);
        if (showToast) {
            toasted = showToast(toastText, 1, 1000);
        }

        BleCommand_Dash_V1_SetFilesystemMode cmd = new BleCommand_Dash_V1_SetFilesystemMode(isEnabled);
        control.add(cmd);

        try {
            // The finally block still runs after this return, so a toast shown above is always
            // followed by disposeToast. This happens on success, on timeout and on interrupt
            // alike.
            return cmd.getResult(SET_FS_TIMEOUT_MS);

        } catch (InterruptedException e) {

        } catch (TimeoutException e) {

        } finally {
            if (toasted) {
                disposeToast();
            }
        }
        return false;
    }

    @Override
    public boolean showToast(DashNotificationId id, String body) {
        boolean result = false;

        // cases are DashNotificationId ordinals
        switch (id.ordinal()) {
            case 0:
            case 6:
            case 7:
                result = showToast(body, 0, 1000);
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 8:
                result = showToast(body, 0, 0);
                break;
            default:
        }

        return result;
    }

    public boolean showToast(DashNotificationId id, String key, String body) {
        GlobalService gs = GlobalService.getInstance();
        boolean result = false;

        String template;
        String toast;
        // cases are DashNotificationId ordinals
        switch (id.ordinal()) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 8:
                if (null != body) {
                    result = showToast(id, body);
                }
                break;
            case 5:
                template = gs.getLanguageString(GlobalService.LanguageStringKey.incoming_sms);
                toast = String.format(template, key) + " " + body;
                result = showToast(id, toast);
                break;
            case 4:
                template = gs.getLanguageString(GlobalService.LanguageStringKey.incoming_call);
                toast = String.format(template, body);
                result = showToast(id, toast);
                break;
            case 6:
                toast = gs.getLanguageString(GlobalService.LanguageStringKey.pref_enable_reminder_drink_toast);
                result = showToast(id, toast);
                break;
            case 7:
                toast = gs.getLanguageString(GlobalService.LanguageStringKey.pref_enable_reminder_eat_toast);
                result = showToast(id, toast);
                break;
            default:
        }
        return result;
    }

    public boolean upload(final String dstFile, final File srcFile, final ProgressUpdater updater) {
        String file = cwdIfRequired(dstFile);

        BleCommand_Dash_V1_WriteFile cmd = new BleCommand_Dash_V1_WriteFile(file, srcFile, updater);
        control.add(cmd);

        try {
            // A null result is treated as failure. The transfer statistics are logged only on
            // success and only in debug mode.
            final Boolean result = cmd.getResult();
            if (null == result) {
                return false;
            }
            if (result) {
                GlobalService gs = GlobalService.getInstance();
                if (gs.isDebug()) {
                    Log.i("BLE:DashIO_V1", String.format("Upload file to Dash complete.\n\nLength: %d\n\nMs: %d\n\nBytes/sec: %.1f", srcFile.length(), cmd.getTransferMs(), cmd.getTransferBytesSec()));
                }
                return true;
            }
        } catch (InterruptedException e) {

        }

        return false;
    }

    /**
     * Uploads the shared zero-length file to dstFile. When showToast is set, it then calls chatts
     * with opts 34, whose result does not affect the return value.
     */
    public boolean writeEmptyFile(Context ctx, String dstFile, boolean showToast) {
        boolean result = false;

        File emptyFile = getEmptyFile(ctx);
        if (emptyFile.exists()) {
            if (upload(dstFile, emptyFile, null)) {
                result = true;

                if (showToast) {
                    chatts(dstFile, 34);
                }
            }

        }

        return result;
    }

    public boolean writeGlobalConfig(final Stages.pb_stages_cfg.Builder protoBuilder, final ProgressUpdater updater) {
        String filename = "stages_config.bin";
        File file = new File(configCacheDir, filename);
        boolean result = false;

        FileOutputStream fos = null;
        try {
            // FileOutputStream truncates an existing file anyway, so the delete-and-recreate steps
            // only ensure the file exists before the stream opens it.
            configCacheDir.mkdirs();
            if (file.exists()) {
                if (file.delete()) {
                    file.createNewFile();
                }

            } else {
                file.createNewFile();
            }

            fos = new FileOutputStream(file);
            try {
                // On a write error the method returns false at once; the finally block below still
                // closes the stream.
                protoBuilder.build().writeTo(fos);
                fos.flush();
            } catch (IOException e) {
                Log.w("BLE:DashIO_V1", "writeGlobalConfig write failed", e);
                return false;
            }

            try {
                // The stream is closed before the upload so the command reads the complete local
                // file. The second close in finally then has nothing left to do.
                fos.close();
            } catch (IOException e) {}

            // The local file is uploaded under the same name to the device root. The returned
            // value is the upload's result, not the local write's.
            AbstractBleCommand<Boolean> cmd = new BleCommand_Dash_V1_WriteFile("/" + filename, file, null);
            control.add(cmd);
            result = cmd.getResult();

        } catch (InterruptedException e) {

        } catch (IOException e) {
            Log.w("BLE:DashIO_V1", "writeGlobalConfig write failed", e);
        } finally {
            try {
                if (null != fos) {
                    fos.close();
                }
            } catch (IOException e) {}
        }

        return result;
    }

    public boolean writePairingConfig(final Stages.pb_pairing.Builder protoBuilder, final ProgressUpdater updater) {
        String filename = "pairing.bin";
        File file = new File(configCacheDir, filename);
        boolean result = false;

        FileOutputStream fos = null;
        try {
            // The cache directory is created here, before the file.
            if (!configCacheDir.exists()) {
                configCacheDir.mkdirs();
            }

            if (file.exists()) {
                if (file.delete()) {
                    file.createNewFile();
                }

            } else {
                file.createNewFile();
            }

            fos = new FileOutputStream(file);
            try {
                protoBuilder.build().writeTo(fos);
                fos.flush();
            } catch (IOException e) {
                Log.w("BLE:DashIO_V1", "writePairingConfig Write failed", e);
                return false;
            }

            try {
                fos.close();
            } catch (IOException e) {}

            AbstractBleCommand<Boolean> cmd = new BleCommand_Dash_V1_WriteFile("/" + filename, file, null);
            control.add(cmd);
            result = cmd.getResult();

        } catch (InterruptedException e) {

        } catch (IOException e) {
            Log.w("BLE:DashIO_V1", "writePairingConfig Write failed", e);
        } finally {
            try {
                if (null != fos) {
                    fos.close();
                }
            } catch (IOException e) {}
        }

        return result;
    }

    /**
     * This consumes the list it is given, because each recursion removes the head. It returns true
     * on an empty list, and it returns false as soon as any step fails, since a failed cd(String)
     * skips the recursion.
     */
    public final boolean cd(List<String> dir) {
        if (dir.size() > 0) {
            String cwd = dir.remove(0);
            if (cd(cwd)) {
                return cd(dir);
            }
            return false;
        }
        return true;
    }

    /**
     * If an updater is given, onStart is called once, and each of the three return paths below
     * calls onFinish once.
     */
    public boolean rmdir(String dir, ProgressUpdater updater) {
        if (null != updater) {
            updater.onStart();
        }

        Double build = device.getBuild();
        // Builds below 2938 empty the directory from this side before deleting it. A null build,
        // or a later one, sends the delete command straight away.
        if (null != build && build < 2938d) {
            final List<BLEFile> fileList = listDir(dir, null);
            // listDir returns null when cd fails, so a directory that cannot be entered returns
            // false here.
            if (null == fileList) {
                if (null != updater) {
                    updater.onFinish();
                }
                return false;
            }
            final Iterator<BLEFile> iter = fileList.iterator();
            int fileCount = fileList.size();
            int processed = 0;
            // Entries that are removed successfully, and the "." and ".." entries, are dropped
            // from the list. Anything that fails to go stays and makes the method return false.
            // Subdirectories recurse without an updater.
            while (iter.hasNext()) {
                final BLEFile file = iter.next();
                if (file.getFilename().equals(".") || file.getFilename().equals("..")) {
                    iter.remove();

                } else if (file.isDirectory() && rmdir(dir + "/" + file.getFilename())) {
                    iter.remove();

                } else if (file.isFile() && delete(dir + "/" + file.getFilename())) {
                    iter.remove();
                }

                processed++;
                if (null != updater) {
                    // fileCount includes "." and "..", and the percentage is truncated. With three
                    // entries, progress reports 33, 66 and 100.
                    final double progress = ((double)processed / (double)fileCount) * 100;
                    updater.onProgress(Double.valueOf(progress).intValue());
                }
            }

            if (fileList.size() > 0) {
                if (null != updater) {
                    updater.onFinish();
                }
                return false;
            }
        }

        AbstractBleCommand<Boolean> cmd = new BleCommand_Dash_V1_DeleteDirectory(dir);
        control.add(cmd);

        Boolean result;
        try {
            result = cmd.getResult();
        } catch (InterruptedException e) {
            result = false;
        } finally {
            if (null != updater) {
                updater.onFinish();
            }
        }

        return result;
    }

    /**
     * Sends a notice with the given priority, delay and text. A null or interrupted result counts
     * as false.
     */
    public boolean showToast(String body, int priority, int delaySec) {
        AbstractBleCommand<Boolean> cmd = new BleCommand_Dash_V1_PushNotice2(priority, delaySec, body);
        control.add(cmd);

        boolean result = false;
        try {
            Boolean cmdResult = cmd.getResult();
            if (null != cmdResult) {
                result = cmdResult;
            }
        } catch (InterruptedException e) {}

        return result;
    }
}
