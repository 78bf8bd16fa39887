/*
 * Checks which app user a Dash device is paired with, and pairs it if needed. run takes a
 * DeviceState and reports progress through it at 0, 30, 60 and 80. The signed-in user's id is
 * captured once, at construction. With no signed-in user, run only forgets a device that already
 * reports an owner. Otherwise the firmware build picks the path: builds from 2701 read system
 * info, a pairing file and the global config, while older builds use only the global config's
 * uuid. Each path pushes pairing when the device has no owner and accepts a matching owner; when
 * another user owns the device, it forgets the device and marks the task blocked.
 */
package com.drabetec.link.tasks.tasks.workers.v1;

import android.content.Context;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.drabetec.dash1.ble.AbstractBleCommand;
import com.drabetec.dash1.ble.commands.v1.BleCommand_Dash_V1_ReadFile;
import com.drabetec.dash1.ble.commands.v1.DashIO_V1;
import com.drabetec.link.api.UserManager;
import com.drabetec.link.device.Dash1;
import com.drabetec.link.device.DeviceManager;
import com.drabetec.link.device.DeviceState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import net.valderex.services.users.VUser;

import valderex.com.au.proto.Stages;

public class DashPairingV1Worker
        extends AbstractDashV1Worker {
    /**
     * Id of the cached user at construction, or 0 when there is no cached user or it has no id;
     * any value of 0 or less sends run down the no-user path.
     */
    public final long userId;

    public DashPairingV1Worker(final DashIO_V1 dashio) {
        super(dashio);

        VUser cachedUser = UserManager.get().getUser();
        this.userId = (null != cachedUser) && (null != cachedUser.getId())
                ? cachedUser.getId()
                : 0;
    }

    @Override
    public boolean run(Context context, DeviceState state) {
        // Stored first because the private pairing paths report progress through this.state rather
        // than through a parameter.
        this.state = state;

        // Returns true when no owner was found, and false when an owner was found and the device
        // was forgotten.
        if (0 >= userId)
            return !forgetIfPaired();

        state.update(dashio.device, DeviceState.TaskType.pairing, null, DeviceState.TaskState.processing, null, 0);

        // Pairing file is used in later builds of the firmware
        if (2701d <= dashio.device.getBuild())
            return doPairingViaPairingFile();
        else
            return doPairingViaGlobalInfo();
    }

    /**
     * Clears the uuid held in the global config by writing 0. Other fields are kept when the read
     * succeeds; otherwise the config is written from an empty builder. Returns the write result.
     */
    public final boolean clearMigratedUserId(){
        Stages.pb_stages_cfg cfg = dashio.readGlobalConfig(null);

        return dashio.writeGlobalConfig((null != cfg
                ? Stages.pb_stages_cfg.newBuilder(cfg)
                : Stages.pb_stages_cfg.newBuilder())
                    .setUuid(0),
                null);
    }

    // Without a signed-in user, a device that reports a paired user is forgotten
    private boolean forgetIfPaired() {
        long sysUserId = 0;
        // On newer builds a valid pairing-file id wins. An id of 0 or less, or of
        // 10_000_000_000_000_000 or more, falls back to the global config id if that one is in
        // range, else to 0. Example: pairing uuid 0 and global uuid 42 give 42, so the device
        // counts as paired.
        if (2701d <= dashio.device.getBuild()) {
            Stages.pb_pairing cfg = dashio.readPairingConfig(null);
            Stages.pb_stages_cfg scfg = dashio.readGlobalConfig(null);

            if (null != scfg) {
                sysUserId = scfg.getUuid();
            }

            if (null != cfg) {
                long pairUserId = cfg.getUuid();
                if (0 >= pairUserId || 10_000_000_000_000_000L <= pairUserId) {
                    log("doPairingViaPairingFile. Invalid or unset ID from pairing file");
                    if (0 < sysUserId && 10_000_000_000_000_000L > sysUserId) {
                        log("doPairingViaPairingFile!! Using sysUserId %d because pairUserId is %d", sysUserId, pairUserId);
                    } else {
                        log("doPairingViaPairingFile. Invalid or unset ID from global config file");
                        sysUserId = 0;
                    }
                } else {
                    log("doPairingViaPairingFile. Got ID from pairing file = " + pairUserId);
                    sysUserId = pairUserId;
                }
            } else {
                log("doPairingViaPairingFile. Pairing file does not exist. Not paired.");
                sysUserId = 0;
            }
        } else {
            // Older builds take the global uuid with no range check.
            Stages.pb_stages_cfg scfg = dashio.readGlobalConfig(null);
            if (null != scfg) {
                sysUserId = scfg.getUuid();
            }
        }

        // Any positive id means some user owns the device, so it is forgotten.
        boolean paired = 0 < sysUserId;
        if (paired) {
            DeviceManager.getInstance().forgetDevice(dashio.device);
        }
        return paired;
    }

    /**
     * Uses only the global config uuid: 0 or less means no owner, equal to userId means already
     * ours, anything else means another owner. Returns false when the config cannot be read.
     */
    private boolean doPairingViaGlobalInfo() {
        boolean ret = false;

        Stages.pb_stages_cfg cfg = dashio.readGlobalConfig(null);
        if (null != cfg) {
            ((Dash1) dashio.device).setLangBuild(cfg.getLangVersion());

            long pairUserId = cfg.getUuid();
            log("doPairingViaGlobalInfo. Got %d, expecting %d", pairUserId, userId);

            this.state.update(dashio.device, DeviceState.TaskType.pairing, null, DeviceState.TaskState.processing, null, 30);

            // Check if we need to pair
            if (0 >= pairUserId) {
                // Not paired yet, so push our pairing onto the device
                PairingResult res = showPairing();
                if (PairingResult.success == res) {
                    this.state.update(dashio.device, DeviceState.TaskType.pairing, null, DeviceState.TaskState.processing, null, 60);
                    // Built from the config just read, so only the uuid changes when it is written
                    // back.
                    Stages.pb_stages_cfg.Builder builder = Stages.pb_stages_cfg.newBuilder(cfg)
                            .setUuid(userId);

                    ret = dashio.writeGlobalConfig(builder, null);
                    this.state.update(dashio.device, DeviceState.TaskType.pairing, null, DeviceState.TaskState.processing, null, 80);
                }
            } else {
                if (pairUserId == userId) {
                    // All is well since both app and firmware agree on user identifier
                    return true;
                }

                // Paired to another user
                this.state.update(dashio.device, DeviceState.TaskType.pairing, DeviceState.SubTaskType.code, DeviceState.TaskState.blocked, null, 80);
                // ret is still false here, so the method reports failure after forgetting the
                // device.
                DeviceManager.getInstance().forgetDevice(dashio.device);
            }
        }

        return ret;
    }

    private boolean doPairingViaPairingFile() {
        //
        // Load the language and model details from the embedded system information
        //
        Stages.pb_system_info info = null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            // The read command is queued on the device control, and getResult waits for it. An
            // interrupt or a parse failure leaves info null, and the later steps go on with the
            // two configs alone.
            AbstractBleCommand<Boolean> command = new BleCommand_Dash_V1_ReadFile("/system_info.bin", stream, null);
            dashio.control.add(command);
            if (command.getResult().booleanValue()) {
                info = Stages.pb_system_info.parseFrom(stream.toByteArray());
            }
        } catch (InterruptedException e) {
            info = null;
        } catch (InvalidProtocolBufferException e) {
            Log.e("BLE:DashIO_V1", "Unable to parse system config", e);
            info = null;
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                // Nothing to release for an in-memory stream
            }
        }

        Stages.pb_pairing cfg = dashio.readPairingConfig(null);
        Stages.pb_stages_cfg scfg = dashio.readGlobalConfig(null);

        // Language build comes from system info when present, else from the global config's
        // langVersion; the factory build is set only from system info.
        if (null != info && info.hasLangBuild()) {
            ((Dash1) dashio.device).setLangBuild(info.getLangBuild());
            ((Dash1) dashio.device).setFactoryBuild(info.getFactoryBuild());
        } else if (null != scfg) {
            ((Dash1) dashio.device).setLangBuild(scfg.getLangVersion());
        }

        if (null != info && info.hasProduct()) {
            info.getProduct();
        }

        String model = null;
        if (null != info && info.hasModel()) {
            model = info.getModel();
        }
        // The model is overwritten only when system info supplied one.
        if (null != model) {
            dashio.device.setModel(model);
        }

        long sysUserId = 0;
        if (null != scfg) {
            sysUserId = scfg.getUuid();
            log("doPairingViaPairingFile. Got ID from global config file = " + sysUserId);
        }

        long pairUserId = 0;
        if (null == cfg) {
            log("doPairingViaPairingFile. Pairing file does not exist. Not paired.");
        } else {
            pairUserId = cfg.getUuid();

            log("doPairingViaPairingFile. Got ID from pairing file = " + pairUserId);

            // After this block pairUserId is either 0 or between 1 and 9_999_999_999_999_999, so
            // the 0 test below means no owner. Example: a pairing uuid of -5 with a global uuid of
            // 42 becomes 42; with a global uuid of 0 it becomes 0.
            if (0 >= pairUserId || 10_000_000_000_000_000L <= pairUserId) {
                log("doPairingViaPairingFile. Invalid or unset ID from pairing file");
                if (0 < sysUserId && 10_000_000_000_000_000L > sysUserId) {
                    log("doPairingViaPairingFile!! Using sysUserId %d because pairUserId is %d", sysUserId, pairUserId);
                    pairUserId = sysUserId;
                } else {
                    log("doPairingViaPairingFile. Invalid or unset ID from global config file");
                    pairUserId = 0;
                }
            }
        }

        log("doPairingViaPairingFile. Got %d, expecting %d", pairUserId, userId);

        this.state.update(dashio.device, DeviceState.TaskType.pairing, null, DeviceState.TaskState.processing, null, 30);

        // Check if we need to pair
        boolean result;
        if (0 == pairUserId) {
            // Not paired yet, so push our pairing onto the device
            PairingResult res = showPairing();
            if (PairingResult.success == res) {
                this.state.update(dashio.device, DeviceState.TaskType.pairing, null, DeviceState.TaskState.processing, null, 60);

                log("doPairingViaPairingFile Writing pairing file");
                result = writePairingFile(cfg, userId);

                // If migration has been performed, clear out the systemConfig version of the userId
                if (true == result && 0 < sysUserId) {
                    log("doPairingViaPairingFile Migrating to using the pairing file");
                    clearMigratedUserId();
                }

                this.state.update(dashio.device, DeviceState.TaskType.pairing, null, DeviceState.TaskState.processing, null, 80);
            } else {
                result = false;
            }
        } else {
            if (pairUserId == userId) {
                // All is well since both app and firmware agree on user identifier
                log("doPairingViaPairingFile We are the already paired user");

                // If migration has been performed, clear out the systemConfig version of the userId
                if (0 < sysUserId) {
                    log("doPairingViaPairingFile Migrating to using the pairing file");

                    // Example: pairing uuid 0, global uuid 42 and app user 42. The pairing file
                    // gets 42, and then the global uuid is cleared. result stays true even if this
                    // write fails.
                    if(true == writePairingFile(cfg, userId)) {
                        clearMigratedUserId();
                    }
                }

                result = true;
            } else {
                // Paired to another user
                log("doPairingViaPairingFile Failed, showing already paired dialog");
                // Another user owns the device, so the task is marked blocked with the code
                // subtask, the device is forgotten and false is returned.
                this.state.update(dashio.device, DeviceState.TaskType.pairing, DeviceState.SubTaskType.code, DeviceState.TaskState.blocked, null, 80);

                DeviceManager.getInstance().forgetDevice(dashio.device);
                result = false;
            }
        }

        log("doPairingViaPairingFile Finished. Success=" + result);
        return result;
    }

    /**
     * Keeps every other field of existing when it is given, or starts empty when it is null, then
     * writes the pairing config with the given userId. The parameter hides the field of the same
     * name. Returns the write result.
     */
    public final boolean writePairingFile(Stages.pb_pairing existing, long userId) {
        Stages.pb_pairing.Builder pcfg = null != existing
                ? Stages.pb_pairing.newBuilder(existing)
                : Stages.pb_pairing.newBuilder();

        pcfg.setUuid(userId);

        return dashio.writePairingConfig(pcfg, null);
    }
}
