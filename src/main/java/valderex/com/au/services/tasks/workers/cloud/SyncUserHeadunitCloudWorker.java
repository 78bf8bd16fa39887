/*
 * Reconciles the server's record of one head unit with the local device. run fetches the remote
 * record, fills in missing dependency build numbers, and compares the record field by field with
 * the device. If nothing differs, it clears the dirty mask and stops. Otherwise it builds a record
 * from local values and posts it. On success it fetches the record again, copies name, firmware
 * update, workout days and sync time into the device, and saves through DeviceManager.
 */
package valderex.com.au.services.tasks.workers.cloud;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.util.CollectionUtils;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.concurrent.atomic.AtomicBoolean;

import net.valderex.services.users.VUser;
import net.valderex.services.users.headunit.VUserHeadunit;

import valderex.com.au.api.TPClient;
import valderex.com.au.api.TPResponse;
import valderex.com.au.api.UserManager;
import valderex.com.au.dao.headunit.TPDevice;
import valderex.com.au.devices.DeviceManager;
import valderex.com.au.services.tasks.DeviceState;

public class SyncUserHeadunitCloudWorker extends AbstractCloudWorker {

    private static final String TAG = SyncUserHeadunitCloudWorker.class.getSimpleName();

    public final TPDevice device;
    public final AtomicBoolean cancelled = new AtomicBoolean(false);

    public SyncUserHeadunitCloudWorker(TPDevice device) {
        this.device = device;
    }

    @Override
    public void cancel() {
        this.cancelled.set(true);
    }

    @Override
    public boolean run(Context context, DeviceState state) {

        if (this.cancelled.get()) return true;

        // A serial is required because every server path below includes it.
        if (this.device.getSerial() == null) return false;

        if (!TPClient.SINGLETON.ready()) return false;

        VUser user = UserManager.SINGLETON.mUser;

        if (user == null || user.getId() == null) {
            return false;
        }

        VUserHeadunit local, remote;

        // Progress is reported as 30 here, then 60 after the post and 90 once the refreshed record
        // has been applied.
        state.update(this.device, DeviceState.TaskType.config, null, DeviceState.TaskState.processing, 30);

        remote = getUserHeadunit(user.getId());

        // A missing STM build takes the api_version value, and this only changes the fetched
        // record.
        if (remote != null && remote.getFwUpdate() != null
           && remote.getFwUpdate().getDash() != null
           && remote.getFwUpdate().getDash().getDependencies() != null
           && remote.getFwUpdate().getDash().getDependencies().getStm() != null
           && remote.getFwUpdate().getDash().getDependencies().getStm().getBuild() == null) {
            remote.getFwUpdate().getDash().getDependencies().getStm().setBuild(
                    remote.getFwUpdate().getDash().getDependencies().getStm().getApi_version());
        }
        if (remote != null && remote.getFwUpdate() != null
                && remote.getFwUpdate().getDash() != null
                && remote.getFwUpdate().getDash().getDependencies() != null
                && remote.getFwUpdate().getDash().getDependencies().getLang() != null
                && remote.getFwUpdate().getDash().getDependencies().getLang().getBuild() == null) {
            // The language build is parsed from the version string, so "12" gives 12. A null or
            // non-numeric version throws, and the build then stays null.
            try {
                remote.getFwUpdate().getDash().getDependencies().getLang()
                        .setBuild(Integer.valueOf(remote.getFwUpdate().getDash().getDependencies().getLang().getVersion()));
            } catch (Exception e) {
            }
        }

        // Starting as true means a device with no remote record is always posted.
        boolean changed = true;
        if (remote != null) {
            changed = false;
            // CollectionUtils.same is a null-safe equality, so two nulls count as the same value.
            if (!CollectionUtils.same(remote.getSwVersion(), this.device.getFwVersion())) {
                changed = true;
            }
            if (remote.getFwUpdate() != null && this.device.getFwUpdate() == null) {
                changed = true;
            }
            if (!CollectionUtils.same(remote.getBuild(), this.device.getBuild())) {
                changed = true;
            }
            if (!CollectionUtils.same(remote.getLastSyncTs(), this.device.getLastConfigSync())) {
                changed = true;
            }
            if (!CollectionUtils.same(remote.getName(), this.device.getName())) {
                changed = true;
            }
            if (!CollectionUtils.same(remote.getWorkoutDays(), this.device.getWorkoutDays())) {
                changed = true;
            }
            // A remote firmware update with a higher build than the device counts as a change; for
            // example, device build 100 against update build 120.
            if (this.device.getBuild() != null && remote.getFwUpdate() != null && remote.getFwUpdate().getBuild() != null
                    && this.device.getBuild() < remote.getFwUpdate().getBuild()) {
                changed = true;
            }
            if (!CollectionUtils.same(remote.getProduct(), this.device.getProduct())) {
                changed = true;
            }
            if (!CollectionUtils.same(remote.getModel(), this.device.getModel())) {
                changed = true;
            }
        }

        // Every compared field already matches the server, so any pending dirty bits carry nothing
        // new and are cleared.
        if (!changed) {
            this.device.setDirtyMask(0);
            return true;
        }

        local = new VUserHeadunit();
        local.setManufacturerId(this.device.getManufacturerId());
        local.setSerial(this.device.getSerial());
        local.setSwVersion(this.device.getFwVersion());
        local.setBuild(this.device.getBuild());
        if (this.device.getProduct() != null) local.setProduct(this.device.getProduct());
        if (this.device.getModel() != null) {
            String m = this.device.getModel();
            local.setModel(m);
            // When only the model is known, the product is inferred: "L10" gives "dash", any other
            // non-empty model gives "Dash", and an empty model leaves it null.
            if (this.device.getProduct() == null) {
                String p = null;
                if (m != null && !m.isEmpty()) {
                    switch (m) {
                        case "L10":
                            p = "dash";
                            break;
                        default:
                            p = "Dash";
                            break;
                    }
                }
                local.setProduct(p);
            }
        }
        local.setHwVersion(this.device.getHwVersion());
        local.setHwBuild(this.device.getHwBuild());
        // The later of the two sync times wins; for example, local 500 and remote 700 send 700.
        if (remote != null && remote.getLastSyncTs() != null && this.device.getLastConfigSync() != null) {
            local.setLastSyncTs(Math.max(this.device.getLastConfigSync(), remote.getLastSyncTs()));
        } else if (remote != null && remote.getLastSyncTs() != null) {
            local.setLastSyncTs(remote.getLastSyncTs());
        } else {
            local.setLastSyncTs(this.device.getLastConfigSync());
        }
        // Dirty mask bit 1 marks a local name change, bit 2 a local workout days change
        if (remote == null || (this.device.getDirtyMask() != null && (this.device.getDirtyMask() & 1) > 0)) {
            local.setName(this.device.getName());
        }
        if (remote == null || (this.device.getDirtyMask() != null && (this.device.getDirtyMask() & 2) > 0)) {
            local.setWorkoutDays(this.device.getWorkoutDays());
        }

        Type type = new TypeToken<VUserHeadunit>() {
        }.getType();

        boolean posted = false;
        try {
            // POSTs the locally built record to the set path for this user, manufacturer and
            // serial.
            TPResponse<VUserHeadunit> response = TPClient.SINGLETON.doPost(type, local, String.format("/rest/users/headunits/set/%d/%d/%s",
                    user.getId(),
                    this.device.getManufacturerId(),
                    this.device.getSerial()));
            if (response.code == 200 && response.result != null) {
                posted = true;
                this.device.markIgnorePushNotificationsUntil();
                VUserHeadunit v = response.result;
            }
        } catch (IOException e) {
            Log.e(TAG, String.format("Failed to query for headunit record"), e);
        }

        // Local edits stay dirty and are posted again on the next run.
        if (!posted) return false;

        //After setting something explicitly, we should now query and load the things back for the local device.
        VUserHeadunit refreshed = getUserHeadunit(user.getId());

        state.update(this.device, DeviceState.TaskType.config, null, DeviceState.TaskState.processing, 60);

        // If the refresh fails, the dirty mask is not cleared here, so the same edits are posted
        // again next run even though true is returned.
        if (refreshed != null) {
            this.device.setName(refreshed.getName());
            this.device.setFwUpdate(refreshed.getFwUpdate());
            this.device.setDirtyMask(0);
            // local already holds the larger timestamp when both exist, so taking the max again
            // keeps it. For example, 700 against remote 700 stays 700, and when one side is
            // missing the other is used.
            this.device.setLastConfigSync(
                    local.getLastSyncTs() != null && remote != null && remote.getLastSyncTs() != null
                            ? Long.valueOf(Math.max(local.getLastSyncTs(), remote.getLastSyncTs()))
                            : (local.getLastSyncTs() != null ? local.getLastSyncTs() : (remote != null ? remote.getLastSyncTs() : null)));
            this.device.setWorkoutDays(refreshed.getWorkoutDays());
            // Persists the device changes made just above.
            DeviceManager.SINGLETON.save();
            state.update(this.device, DeviceState.TaskType.config, null, DeviceState.TaskState.processing, 90);

        }

        return true;

    }

    /**
     * Returns null on an IO error, a non-200 code or an empty body, and addresses the record by
     * this worker's device manufacturer id and serial.
     */
    public VUserHeadunit getUserHeadunit(long id) {

        VUserHeadunit headunit = null;
        String path = String.format("/rest/users/headunits/get/%d/%d/%s",
                id,
                this.device.getManufacturerId(),
                this.device.getSerial());
        Type type = new TypeToken<VUserHeadunit>() {
        }.getType();

        try {
            TPResponse<VUserHeadunit> response = TPClient.SINGLETON.doGet(type, path);
            if (response.code == 200 && response.result != null) {
                headunit = response.result;
            }
        } catch (IOException e) {
            Log.e(TAG, String.format("Failed to query for headunit record"), e);
        }

        return headunit;

    }

}
