/*
 * Keeps two ride lists on a Dash object up to date: the rides named in the Dash's /activities/.rde
 * journal and the rides waiting in the phone's pending directory. Both lists hold bare file names
 * and keep only those that SyncRideFilesCloudWorker.isRideFile accepts; SyncRideFilesDashV1Worker
 * also calls the static setters.
 */
package com.drabetec.link.tasks.tasks.workers.v1;

import android.content.Context;

import com.drabetec.dash1.ble.commands.v1.DashIO_V1;
import com.drabetec.link.device.Dash;
import com.drabetec.link.device.DeviceState;
import com.drabetec.link.tasks.tasks.workers.AbstractDashWorker;
import com.drabetec.link.tasks.tasks.workers.cloud.SyncRideFilesCloudWorker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class UpdateRideListsV1Worker extends AbstractDashWorker {

    public final DashIO_V1 dashio;

    public UpdateRideListsV1Worker(DashIO_V1 dashio) {
        this.dashio = dashio;
    }

    /**
     * Id of the ride list task of the given Dash, e.g. "UpdateRideListsV1Worker#" followed by the
     * MAC.
     */
    public static String getId(Dash dash) {
        return String.format("%s#%s", UpdateRideListsV1Worker.class.getSimpleName(), dash.getMac());
    }

    /**
     * Null or empty input stores an empty list; otherwise each path is trimmed and reduced to its
     * last component, e.g. " /activities/a/r.rde" becomes "r.rde" when isRideFile accepts it.
     */
    public static void setRidesOnDash(List<String> allRideFilenames, Dash dash) {
        if (allRideFilenames == null || allRideFilenames.isEmpty())
            dash.setRidesOnDashT(new ArrayList<>());
        else {
            final ArrayList<String> l = new ArrayList<>(allRideFilenames.size());
            for (String fullFilePath : allRideFilenames) {
                File f = new File(fullFilePath.trim());
                if (SyncRideFilesCloudWorker.isRideFile(f)) {
                    l.add(f.getName());
                }
            }

            dash.setRidesOnDashT(l);
        }
    }

    /**
     * A missing, non-directory or unlistable pending folder stores an empty list rather than
     * keeping the old one.
     */
    public static void setRidesOnPhone(Context context, Dash dash)
    {
        File fpendingRides = SyncRideFilesCloudWorker.getPendingFileDir(context, dash);
        if (!fpendingRides.exists() || !fpendingRides.isDirectory())
            dash.setRidesOnPhoneT(new ArrayList<>());
        else
        {
            File[] files = fpendingRides.listFiles();
            if (files == null) {
                dash.setRidesOnPhoneT(new ArrayList<>());
                return;
            }

            final ArrayList<String> ridesOnPhone = new ArrayList<>(files.length);

            for (File f : files) {
                if (SyncRideFilesCloudWorker.isRideFile(f)) {
                    ridesOnPhone.add(f.getName());
                }
            }

            dash.setRidesOnPhoneT(ridesOnPhone);
        }
    }

    @Override
    public final boolean run(Context context, DeviceState state) {
        // The ride list on the Dash is one file name per line; blank lines are skipped and names
        // are trimmed.
        String ridelist = dashio.read("/activities/.rde", null);
        List<String> rideFilesOnDash = new ArrayList<>();
        if (StringUtils.trimToNull(ridelist) != null) {
            for (String str : ridelist.split("\r\n|\r|\n")) {
                if (StringUtils.trimToNull(str) != null)
                    rideFilesOnDash.add(str.trim());
            }
        }
        setRidesOnDash(rideFilesOnDash, dashio.device);
        setRidesOnPhone(context, dashio.device);
        return true;
    }
}
