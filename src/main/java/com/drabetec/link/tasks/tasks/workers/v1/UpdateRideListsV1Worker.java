package com.drabetec.link.tasks.tasks.workers.v1;

import android.content.Context;

import com.drabetec.link.device.Dash;
import com.drabetec.link.device.DeviceState;
import com.drabetec.link.tasks.tasks.workers.AbstractDashWorker;
import com.drabetec.link.tasks.tasks.workers.cloud.SyncRideFilesCloudWorker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UpdateRideListsV1Worker extends AbstractDashWorker {

    /**
     * Stores bare file names of ride files only; a null or empty list clears the Dash-side list.
     */
    public static void setRidesOnDash(List<String> allRideFilenames, Dash dash) {
        if (allRideFilenames == null || allRideFilenames.isEmpty())
            dash.ridesOnDashT = new ArrayList<>();
        else {
            final ArrayList<String> l = new ArrayList<>(allRideFilenames.size());
            for (String fullFilePath : allRideFilenames) {
                File f = new File(fullFilePath.trim());
                if (SyncRideFilesCloudWorker.isRideFile(f)) {
                    l.add(f.getName());
                }
            }

            dash.ridesOnDashT = l;
        }
    }

    /**
     * Lists ride files waiting in the pending directory; a missing or unreadable directory gives
     * an empty list, never null.
     */
    public static void setRidesOnPhone(Context context, Dash dash)
    {
        File fpendingRides = SyncRideFilesCloudWorker.getPendingFileDir(context, dash);
        if (!fpendingRides.exists() || !fpendingRides.isDirectory())
            dash.ridesOnPhoneT = new ArrayList<>();
        else
        {
            File[] files = fpendingRides.listFiles();
            if (files == null) {
                dash.ridesOnPhoneT = new ArrayList<>();
                return;
            }

            final ArrayList<String> ridesOnPhone = new ArrayList<>(files.length);

            for (File f : files) {
                if (SyncRideFilesCloudWorker.isRideFile(f)) {
                    ridesOnPhone.add(f.getName());
                }
            }

            dash.ridesOnPhoneT = ridesOnPhone;
        }
    }

    @Override
    public final boolean run(Context context, DeviceState state) {
        throw null;
    }
}
