/*
 * Schedules a ride-file upload through SyncRideFilesCloudWorker that needs data connectivity and
 * is tied to no device. It watches two preferences and asks to be rescheduled when uploads are
 * turned on or the Wi-Fi-only limit is lifted. Errors retry after 30 s, and a success returns a
 * delay of zero.
 */
package com.drabetec.link.tasks.tasks.cloud;

import android.content.Context;

import com.drabetec.link.device.Device;
import com.drabetec.link.tasks.Task;
import com.drabetec.link.tasks.tasks.workers.cloud.SyncRideFilesCloudWorker;

import valderex.com.au.dao.ConnectivityType;

public class SyncRideFilesCloudTask extends Task
{
    public SyncRideFilesCloudTask(Context context)
    {
        super(SyncRideFilesCloudTask.class.getSimpleName(), new SyncRideFilesCloudWorker(context), true, ConnectivityType.data);
    }

    @Override
    public boolean reschedule(String preferenceKey, Object preferenceValue)
    {
        // Setting only_use_wifi to false returns true and setting it to true returns false; both
        // keys are cast to Boolean, so a null value would throw while unboxing.
        if(preferenceKey.equals("only_use_wifi"))
        {
            return !((boolean)preferenceValue);
        }
        else if(preferenceKey.equals("enable_file_uploads"))
        {
            return ((boolean)preferenceValue);
        }

        // Keys other than the two listed in rescheduleOnPreferenceChanges never trigger a
        // reschedule.
        return false;
    }

    @Override
    public String[] rescheduleOnPreferenceChanges()
    {
        return new String[] {"enable_file_uploads", "only_use_wifi"};
    }

    @Override
    public Device getDevice()
    {
        return null;
    }

    @Override
    public long getDelayMsOnError(Context context)
    {
        return 30000L;
    }

    @Override
    public long getDelayMsOnSuccess(Context context)
    {
        return 0;
    }
}
