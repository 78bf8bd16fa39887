/*
 * Pairs a V1 dash with the logged-in user, or unpairs it when no user is logged in. Devices on
 * build 2701 or later store the owner id in a pairing file, with an older copy possibly left in
 * the global config uuid. Earlier builds store it only in the global config. With no user, run
 * reads the paired id and forgets the device if it belongs to anyone. With a user, an unpaired
 * device prompts for confirmation and is then written. A device paired to the same user succeeds,
 * and any id left in the global config is moved into the pairing file. A device paired to another
 * user is blocked and forgotten. Progress goes through state at 0, 30, 60 and 80, so state must be
 * assigned before either pairing helper runs.
 */
package valderex.com.au.services.tasks.workers.v1;

import android.content.Context;

import net.valderex.services.users.VUser;

import valderex.com.au.api.UserManager;
import valderex.com.au.ble.commands.v1.DashIO_V1;
import valderex.com.au.devices.DeviceManager;
import valderex.com.au.proto.Stages;
import valderex.com.au.services.tasks.DeviceState;

public class DashPairingV1Worker extends AbstractDashV1Worker {
    /**
     * The user id is captured once, when the worker is built, and is 0 when no user or id exists.
     * A login that happens later is not seen by this worker.
     */
    public final long userId;

    public DashPairingV1Worker(DashIO_V1 dashio) {
        super(dashio);
        VUser user = UserManager.SINGLETON.mUser;
        userId = (user != null && user.getId() != null) ? user.getId() : 0;
    }

    @Override
    public boolean run(Context context, DeviceState deviceState) {
        if (userId <= 0) {
            this.state = deviceState;
            // user is not logged in
            // Check if device is already paired. If so, forget the device.
            long pairedUserId;
            try {
                // Builds at or above 2701 use the pairing file; older builds keep the id only in
                // the global config.
                if (dashio.device.getBuild() >= 2701) {
                    pairedUserId = getPairedUserIdViaPairingFile();
                } else {
                    Stages.pb_stages_cfg globalConfig = dashio.readGlobalConfig(null);
                    pairedUserId = (globalConfig != null) ? globalConfig.getUuid() : 0;
                }
            } catch (RuntimeException e) {
                throw e;
            }
            boolean paired = pairedUserId > 0;
            if (paired) {
                DeviceManager.SINGLETON.forgetDevice(dashio.device, false);
            }
            // run succeeds only for an unpaired device; a paired one is forgotten and run returns
            // false.
            return !paired;
        } else {
            this.state = deviceState;
            deviceState.update(dashio.device, DeviceState.TaskType.pairing, null, DeviceState.TaskState.processing, 0);
            try {
                if (dashio.device.getBuild() >= 2701) {
                    return doPairingViaPairingFile();
                } else {
                    return doPairingViaGlobalInfo();
                }
            } catch (RuntimeException e) {
                throw e;
            }
        }
    }

    /**
     * Returns the pairing file's uuid when it lies in 1 to 1e16 - 1. Otherwise it returns the
     * global config uuid if that is in range, and otherwise 0. It also returns 0 when there is no
     * pairing file. For example, a pairing uuid of 0 with a global uuid of 55 gives 55.
     */
    public final long getPairedUserIdViaPairingFile() {
        long pairedUserId;
        Stages.pb_pairing pairingParams = dashio.readPairingConfig(null);
        Stages.pb_stages_cfg globalConfig = dashio.readGlobalConfig(null);
        long sysUserId = (globalConfig != null) ? globalConfig.getUuid() : 0;
        if (pairingParams != null) {
            pairedUserId = pairingParams.getUuid();
            if( pairedUserId <= 0 || pairedUserId >= 10000000000000000L){ //1e16
                log("doPairingViaPairingFile. Invalid or unset ID from pairing file");
                if(sysUserId > 0 && sysUserId < 10000000000000000L){
                    log("doPairingViaPairingFile!! Using sysUserId %d because pairUserId is %d", sysUserId, pairedUserId);
                    pairedUserId=sysUserId;
                }else{
                    log("doPairingViaPairingFile. Invalid or unset ID from global config file");
                    return 0;
                }
            }
            return pairedUserId;
        }else{
            log("doPairingViaPairingFile." +
                " Pairing file does not exist. Not paired.");
            return 0;
        }
    }

    public final boolean doPairingViaPairingFile() {
        long pairedUserId, sysUserId;
        Stages.pb_system_info systemInfo = dashio.readSystemConfig(null);
        Stages.pb_pairing pairingParams = dashio.readPairingConfig(null);
        Stages.pb_stages_cfg globalConfig = dashio.readGlobalConfig(null);

        // Language and factory builds come from the system info when it reports a language build.
        // Otherwise only the language build is taken, from the global config's language version.
        if (systemInfo != null && systemInfo.hasLangBuild()) {
            dashio.device.setLangBuild(systemInfo.getLangBuild());
            dashio.device.setFactoryBuild(systemInfo.getFactoryBuild());
        } else if (globalConfig != null) {
            dashio.device.setLangBuild(globalConfig.getLangVersion());
        }

        String product = systemInfo != null && systemInfo.hasProduct() ? systemInfo.getProduct() : null;
        String model = systemInfo != null && systemInfo.hasModel() ? systemInfo.getModel() : null;
        if (product != null) {
            dashio.device.setProduct(product);
        }
        if (model != null) {
            dashio.device.setModel(model);
        }

        // A nonzero sysUserId means the id still sits in the older global config location and is
        // due for migration.
        sysUserId = (globalConfig != null) ? globalConfig.getUuid() : 0;
        if (globalConfig != null) {
            log("doPairingViaPairingFile. Got ID from global config file = " + sysUserId);
        }

        // The global config fallback applies only when a pairing file exists. With no file,
        // pairedUserId stays 0 and the pairing prompt is shown even if the global config holds an
        // id.
        if (pairingParams == null) {
            // not paired. nothing else to do here.
            pairedUserId = 0;
            log("doPairingViaPairingFile." +
                " Pairing file does not exist. Not paired.");
        } else {
            pairedUserId = pairingParams.getUuid();
            log("doPairingViaPairingFile. Got ID from pairing file = " + pairedUserId);
            if( pairedUserId <= 0 || pairedUserId >= 10000000000000000L){ //1e16
                log("doPairingViaPairingFile. Invalid or unset ID from pairing file");
                if(sysUserId > 0 && sysUserId < 10000000000000000L){
                    log("doPairingViaPairingFile!! Using sysUserId %d because pairUserId is %d", sysUserId, pairedUserId);
                    pairedUserId=sysUserId;
                }else{
                    log("doPairingViaPairingFile. Invalid or unset ID from global config file");
                    pairedUserId = 0;
                }
            }
        }

        log("doPairingViaPairingFile. Got %d, expecting %d", pairedUserId, userId);

        boolean success;

        state.update(dashio.device, DeviceState.TaskType.pairing, null, DeviceState.TaskState.processing, 30);
        if (pairedUserId == 0) {
            // not paired yet. show dialog to ask user to confirm pairing
            if (showPairing() == PairingResult.success) {
                state.update(dashio.device, DeviceState.TaskType.pairing, null, DeviceState.TaskState.processing, 60);
                log("doPairingViaPairingFile Writing pairing file");
                // Existing pairing fields are copied when a pairing file was read, and a fresh
                // pairing record is built otherwise.
                success = writePairingFile(pairingParams, userId);
                // The global config id is cleared only after the pairing file was written. If that
                // write fails, the id stays stored in the older location.
                if(success && sysUserId > 0){
                    log("doPairingViaPairingFile Migrating to using the pairing file");
                    clearMigratedUserId(); // remove stages_cfg id
                }
                state.update(dashio.device, DeviceState.TaskType.pairing, null, DeviceState.TaskState.processing, 80);
            } else {
                success = false;
            }
        } else if (pairedUserId == userId) {
            // we are already paired.
            success = true;
            log("doPairingViaPairingFile We are the already paired user");
            if(sysUserId > 0){
                log("doPairingViaPairingFile Migrating to using the pairing file");
                // This case succeeds whether or not the migration write works, and the old id is
                // cleared only if the new file was written.
                if(writePairingFile(pairingParams, userId)){
                    clearMigratedUserId(); // remove stages_cfg id
                }
            }
        } else {
            log("doPairingViaPairingFile Failed, showing already paired dialog");
            // Another user owns the dash, so pairing is blocked with the code subtask at 80% and
            // the device is forgotten.
            state.update(dashio.device, DeviceState.TaskType.pairing, DeviceState.SubTaskType.code, DeviceState.TaskState.blocked, 80);
            success = false;
            DeviceManager.SINGLETON.forgetDevice(dashio.device, false);
        }
        log("doPairingViaPairingFile Finished. Success="+success);
        return success;
    }
    /**
     * The existing global config is rebuilt with its uuid set to 0, keeping its other fields when
     * it could be read. The method returns the result of the write.
     */
    public final boolean clearMigratedUserId(){
        Stages.pb_stages_cfg globalConfig = dashio.readGlobalConfig(null);
        Stages.pb_stages_cfg.Builder builder = null;
        if (globalConfig != null) {
            builder = Stages.pb_stages_cfg.newBuilder(globalConfig);
        } else {
            builder = Stages.pb_stages_cfg.newBuilder();
        }
        builder.setUuid(0);
        return dashio.writeGlobalConfig(builder, null);
    }

    public final boolean writePairingFile(Stages.pb_pairing pairingParams, long userId) {
        Stages.pb_pairing.Builder builder = null;
        if (pairingParams != null) {
            builder = Stages.pb_pairing.newBuilder(pairingParams);
        } else {
            builder = Stages.pb_pairing.newBuilder();
        }
        builder.setUuid(userId);
        return dashio.writePairingConfig(builder, null);
    }

    /**
     * Pairing for builds before 2701, where the global config uuid is the owner id. It returns
     * false when that config cannot be read.
     */
    public final boolean doPairingViaGlobalInfo() {
        Stages.pb_stages_cfg globalConfig = dashio.readGlobalConfig(null);

        if (globalConfig == null) {
            return false;
        }

        dashio.device.setLangBuild(globalConfig.getLangVersion());

        long sysId = globalConfig.getUuid();

        log("doPairingViaGlobalInfo. Got %d, expecting %d", sysId, userId);

        long sysUuid = 0;
        Stages.pb_stages_cfg.Builder builder = null;
        boolean needToSave = false;
        boolean success = false;

        state.update(dashio.device, DeviceState.TaskType.pairing, null, DeviceState.TaskState.processing, 30);
        if (sysId <= 0) {
            // not paired yet. show dialog to ask user to confirm pairing
            if (showPairing() == PairingResult.success) {
                state.update(dashio.device, DeviceState.TaskType.pairing, null, DeviceState.TaskState.processing, 60);
                builder = Stages.pb_stages_cfg.newBuilder(globalConfig);
                builder.setUuid(userId);
                sysUuid = userId;
                needToSave = true;
            }
        } else if (userId != sysId) {
            sysUuid = sysId;
            state.update(dashio.device, DeviceState.TaskType.pairing, DeviceState.SubTaskType.code, DeviceState.TaskState.blocked, 80);
            DeviceManager.SINGLETON.forgetDevice(dashio.device, false);
        } else {
            success = true;
        }

        // needToSave is set only after the user confirms, so a declined prompt returns false.
        // After a confirmation, success equals the result of the write.
        if (sysUuid == userId && needToSave) {
            success = dashio.writeGlobalConfig(builder, null);
            state.update(dashio.device, DeviceState.TaskType.pairing, null, DeviceState.TaskState.processing, 80);
        }
        return success;
    }
}
