/*
 * Schedules the favourite-route cloud sync worker under a fixed id, its simple class name, and
 * needs data connectivity. It is rescheduled when only_use_wifi changes. It waits 30 s after an
 * error, one hour after success and at least one minute between runs.
 */
package valderex.com.au.services.tasks.cloud;

import android.content.Context;

import valderex.com.au.dao.ConnectivityType;
import valderex.com.au.dao.headunit.TPDevice;
import valderex.com.au.services.Task;
import valderex.com.au.services.tasks.workers.cloud.SyncFavouriteRoutesCloudWorker;

public class SyncFavouriteRoutesCloudTask extends Task {

    public SyncFavouriteRoutesCloudTask(Context context) {
        super(SyncFavouriteRoutesCloudTask.class.getSimpleName(),
                new SyncFavouriteRoutesCloudWorker(context),
                true,
                ConnectivityType.data);
    }

    @Override
    public boolean reschedule(String key, Object newValue) {
        // Returns true only when Wi-Fi-only is switched off, and any other key gives false. A null
        // newValue for this key would throw on unboxing.
        if (key.equals("only_use_wifi")) {
            return !(Boolean) newValue;
        }
        return false;
    }

    @Override
    public String[] rescheduleOnPreferenceChanges() {
        return new String[] {"only_use_wifi"};
    }

    @Override
    public TPDevice getDevice() {
        return null;
    }



    @Override
    public long getDelayMsOnError(Context context) {
        return 30000l;
    }

    @Override
    public long getDelayMsOnSuccess(Context context) {
        return 3600000l;
    }

    @Override
    public long getMinDelayBetweenRun() {
        return 60000l;
    }

}
