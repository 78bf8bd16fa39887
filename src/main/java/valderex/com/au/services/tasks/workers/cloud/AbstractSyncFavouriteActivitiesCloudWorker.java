/*
 * Mirrors the signed-in user's favourite routes into a local "routesfav" directory. run first
 * checks, in order: cancellation, whether the required dash is saved, client readiness, directory
 * creation and premium status. It then posts one favourite-mask search and wraps each matching
 * route in a VUserWorkoutResult. refreshCache downloads .fit files whose second-rounded modified
 * time differs from the server's and writes the list as activities.js and the details cache. It
 * then deletes unlisted .fit files and replaces the tab-separated index only when its MD5 changes.
 * Progress goes to the DeviceState that run stores, so refreshCache relies on run having set it
 * first.
 */
package valderex.com.au.services.tasks.workers.cloud;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.util.CollectionUtils;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.valderex.enums.UserRouteMask;
import net.valderex.services.VSearchResult;
import net.valderex.services.activities.VUserWorkoutResult;
import net.valderex.services.users.VUser;
import net.valderex.services.users.routes.VUserRoute;
import net.valderex.services.users.routes.VUserRouteSearch;

import valderex.com.au.api.TPClient;
import valderex.com.au.api.TPResponse;
import valderex.com.au.api.UserManager;
import valderex.com.au.devices.DeviceManager;
import valderex.com.au.services.tasks.DeviceState;
import valderex.com.au.services.tasks.workers.ActivityDetailsCache;
import valderex.com.au.services.tasks.workers.CachedActivity;
import valderex.com.au.utils.GsonManager;

public abstract class AbstractSyncFavouriteActivitiesCloudWorker extends AbstractCloudWorker {
    /**
     * Uses the runtime subclass name, so log lines identify the concrete worker.
     */
    public final String TAG = getClass().getSimpleName();
    /**
     * The folder name is fixed, so every instance of every subclass works in the same directory,
     * and refreshCache treats every .fit file in it as its own.
     */
    public final File dir;
    /**
     * Set by cancel but checked only at the start of run; a refreshCache already under way runs to
     * completion.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    public final String mIndexFileName;
    /**
     * Zero means no dash is needed; any other value must be saved in DeviceManager or run skips
     * the sync.
     */
    public final int mDashVersion;
    /**
     * Null until run assigns it; refreshCache dereferences it without a check, so it must only be
     * reached through run.
     */
    public DeviceState state = null;
    public final ActivityDetailsCache mActivityDetailsCache;

    public AbstractSyncFavouriteActivitiesCloudWorker(Context context, int dashVersion, String indexFilename, ActivityDetailsCache.ActivityType activityType) {
        mDashVersion = dashVersion;

        dir = new File(context.getFilesDir(), "routesfav");

        mIndexFileName = indexFilename;

        mActivityDetailsCache = new ActivityDetailsCache(context, activityType);
    }

    @Override
    public void cancel() {
        cancelled.set(true);
    }

    /**
     * Precondition: fav must support Iterator.remove, because entries without a route or route id
     * are removed from the caller's list. Returns false, without touching state, when dir is
     * absent.
     */
    public final boolean refreshCache(List<VUserWorkoutResult> fav) {
        final String methodName = "refreshCache ";

        final String logMsg = methodName + fav;

        if (!dir.exists() || !dir.isDirectory()) {
            return false;
        }

        // Insertion order keeps the details cache in the same order as fav.
        final Set<CachedActivity> cachedActivities = new LinkedHashSet<>();

        final String logMsg2 = methodName + "Saving files to: " + dir;

        state.update(null, DeviceState.TaskType.routes, null, DeviceState.TaskState.downloading, 0);

        // Scan the dir
        final Map<String, File> existingFiles = new HashMap<>();

        final Map<String, File> _keptFiles = new HashMap<>();

        // listFiles returns null on an I/O error, which leaves existingFiles empty, so every route
        // is downloaded again.
        final File[] listFiles = dir.listFiles();

        if (listFiles != null) {
            for (final File file : listFiles) {
                // Only .fit files are candidates for reuse and deletion; activities.js and the
                // index are never removed by the cleanup below.
                if (file.getName().endsWith(".fit")) {
                    existingFiles.put(file.getName(), file);
                }
            }
        }

        final String logMsg3 = methodName + "Existing files count = " + existingFiles.size();

        int i = 0;

        final StringWriter sw = new StringWriter();

        // An explicit iterator is needed so invalid entries can be removed during the loop.
        for (Iterator it = fav.iterator(); it.hasNext(); ) {
            VUserWorkoutResult r = (VUserWorkoutResult) it.next();

            if (r.getRoute() == null || r.getRoute().getId() == null) {
                final String discardMsg = methodName + "Discarding: " + r;

                it.remove();

                continue;
            }

            final String processingMsg = methodName + "Processing: " + r;

            final String name = r.getRoute().getName();

            // The name is the domain, a dash and the route id plus ".fit"; for example, domain d
            // and id 42 give "d-42.fit".
            final String fileName = String.format(Locale.US, "%s%s", UserManager.SINGLETON.mDomain + "-" + r.getRoute().getId(), ".fit");

            File resultFile = null;

            // A missing server time counts as 0, so an existing file is reused only if its own
            // time also rounds to second 0.
            Long lastModifiedOnServer = r.getRoute().getModifedTime();

            if (lastModifiedOnServer == null) {
                lastModifiedOnServer = 0L;
            }

            final File existingFile = existingFiles.get(fileName);

            // Times are compared in whole seconds because the file's time is set from the server
            // value and may lose milliseconds; for example, 5123 ms and 5000 ms both give 5, so no
            // download happens.
            if (existingFile == null || (existingFile.lastModified() / 1000) != (lastModifiedOnServer / 1000)) {
                final File fileCopy = new File(dir, fileName);

                final String downloadingMsg = methodName + "Downloading: " + name;

                final long routeId = r.getRoute().getId();

                final String downloadMsg = "download " + routeId;

                boolean downloaded = false;

                try {
                    final TPResponse response = TPClient.SINGLETON.doGetDownload(dir, String.format("/rest/users/route/download/%d/%s", routeId, SyncFavouriteRoutesCloudWorker.UserRouteExportType.fit.name()));

                    // Only a 200 reply carrying an existing temporary file counts as a download.
                    if (response != null && response.code == 200 && response.result != null && ((File) response.result).exists()) {
                        // The old copy is removed first so renameTo is not blocked by an existing
                        // destination.
                        if (fileCopy.exists()) {
                            fileCopy.delete();
                        }

                        // Rename the file to that the cache knows what it is called.
                        if (((File) response.result).renameTo(fileCopy)) {
                            downloaded = true;
                        } else {
                            ((File) response.result).delete();
                        }
                    }
                } catch (Exception e) {
                    // Any failure leaves downloaded false, so the code falls back to the previous
                    // copy.
                    Log.e(TAG, String.format("Failed to download route. routeId=%d", routeId), e);
                }

                if (downloaded) {
                    resultFile = fileCopy;

                    // Trick the cache into beliving we have downloaded the most recent version.
                    resultFile.setLastModified(lastModifiedOnServer);
                } else {
                    // After a failed download, the stale copy is kept so the route stays listed;
                    // without one, the route is left out of the index and details cache but still
                    // appears in activities.js.
                    resultFile = existingFile != null && existingFile.exists() ? existingFile : null;
                }
            } else {
                resultFile = existingFile;
            }

            // Only routes with a file reach the kept set, details cache and index.
            if (resultFile != null) {
                _keptFiles.put(fileName, resultFile);

                cachedActivities.add(new CachedActivity(r, resultFile));

                // Each index line is the file name, a tab and the route name.
                sw.append(String.format("%s\t%s\n", resultFile.getName(), r.getRoute().getName()));
            }

            i++;

            // The three extra steps cover the two post-loop stages and the final 100; with 4
            // routes, progress runs 1/7 to 4/7, then 5/7 and 6/7, then 100. fav.size() is read
            // after any removals so far.
            state.update(null, DeviceState.TaskType.routes, null, DeviceState.TaskState.downloading, DeviceState.percent(i, fav.size() + 3));
        }


        // Write activities json
        final File activitiesFile = new File(dir, "activities.js");

        // The old list is removed first so a failed write does not leave it behind.
        if (activitiesFile.exists()) {
            activitiesFile.delete();
        }

        FileOutputStream fos = null;

        // Write errors are ignored and the sync carries on.
        try {
            GsonManager.getInstance(true).toJson(fav);
            fos = new FileOutputStream(activitiesFile);
            fos.write(GsonManager.getInstance(true).toJson(fav).getBytes());
            fos.flush();
        } catch (IOException e) {
            // NOP
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }

        // Write activities details cache file
        mActivityDetailsCache.saveActivitiesDetails(cachedActivities);

        state.update(null, DeviceState.TaskType.routes, null, DeviceState.TaskState.downloading, DeviceState.percent(++i, fav.size() + 3));


        // delete anything if it is not kept
        final Set<String> deleteKeys = new HashSet<>();

        for (String s : existingFiles.keySet()) {
            if (!_keptFiles.keySet().contains(s)) {
                deleteKeys.add(s);
            }
        }

        for (String deleteKey : deleteKeys) {
            final File f = existingFiles.remove(deleteKey);

            if (f != null && f.exists()) {
                f.delete();
            }
        }

        state.update(null, DeviceState.TaskType.routes, null, DeviceState.TaskState.downloading, DeviceState.percent(++i, fav.size() + 3));

        // Write Index file
        final File tmpIndex = new File(dir, mIndexFileName + ".tmp");

        final File indexFile = new File(dir, mIndexFileName);

        FileWriter indexFileWriter = null;

        try {
            indexFileWriter = new FileWriter(tmpIndex);

            indexFileWriter.write(sw.toString());

            indexFileWriter.flush();

            indexFileWriter.close();

            indexFileWriter = null;

            String.format("refreshCache Generated index file filename=%s - %s", indexFile, sw.toString());

            if (!indexFile.exists() || !CollectionUtils.md5(tmpIndex).equals(CollectionUtils.md5(indexFile))) {
                if (indexFile.exists()) {
                    indexFile.delete();
                }

                CollectionUtils.copyFile(tmpIndex, indexFile);
            }

            tmpIndex.setLastModified(System.currentTimeMillis());

            state.update(null, DeviceState.TaskType.routes, null, DeviceState.TaskState.downloading, 100);

            // The finally block still runs after this return, deleting the temporary file and
            // resetting state.
            return true;
        } catch (Exception e) {
            // On failure the state is flagged as an error and then reset in the finally block.
            Log.e(TAG, "Error writing index file", e);

            tmpIndex.delete();

            state.onError();

            return false;
        } finally {
            tmpIndex.delete();

            if (indexFileWriter != null) {
                try {
                    indexFileWriter.close();
                } catch (IOException e) {
                }
            }

            // Runs on every exit from the try, after success or error.
            state.reset();
        }
    }

    /**
     * Returns true when cancelled, when the dash is missing or when the user is explicitly
     * non-premium. Returns false when the client is not ready, the directory cannot be made or the
     * search fails; otherwise it returns refreshCache's result.
     */
    @Override
    public boolean run(Context ctx, DeviceState state) {
        if (cancelled.get()) {
            return true;
        }

        this.state = state;

        final String methodName = "refreshAndDownloadFavouriteActivities ";

        // A dash version of 0 means no dash is required
        final boolean dashAvailable;

        if (mDashVersion == 0) {
            dashAvailable = true;
        } else {
            final DeviceManager manager = DeviceManager.SINGLETON;

            // A null DeviceManager counts as the dash being absent, which ends the run with true.
            dashAvailable = manager != null && manager.hasDashSaved(mDashVersion);
        }

        if (!dashAvailable) {
            return true;
        }

        if (!TPClient.SINGLETON.ready()) {
            return false;
        }

        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                final String notRunningMsg = "Not running, could not create: " + dir;

                state.onError();

                return false;
            }
        }

        try {
            final VUser user = UserManager.SINGLETON.mUser;

            // Only an explicit false skips the sync; a null flag, or an exception such as a
            // missing user, lets it continue.
            if (user.getIsPremium() != null && !user.getIsPremium()) {
                // Not supported
                return true;
            }
        } catch (Exception e) {
            //NOP
        }

        state.update(null, DeviceState.TaskType.routes, null, DeviceState.TaskState.downloading, 0);

        final VUserRouteSearch us = new VUserRouteSearch();

        final VUserRoute r = new VUserRoute();

        // The search asks only for routes carrying the favourite mask bit.
        r.setMask(UserRouteMask.favourite.getFlag());

        us.setRoute(r);

        final VUser user = UserManager.SINGLETON.mUser;

        // Without a known user id, the search is sent with no user filter.
        if (user != null && user.getId() != null) {
            us.setUserIds(Arrays.asList(new Long[]{user.getId()}));
        }

        // The anonymous TypeToken subclass keeps the generic result type for Gson to deserialize.
        final Type type = new TypeToken<VSearchResult<VUserRoute>>() {
        }.getType();

        // Readiness is checked again just before the request.
        if (TPClient.SINGLETON.ready()) {
            // One request is made with the fixed segments 0 and 50; no further pages are fetched.
            final String uri = "/rest/users/route/search" + String.format(Locale.US, "/0/%d", 50);

            final String searchingForMsg = methodName + "Searching for:\n\t" + GsonManager.SINGLETON.toJson(us);

            final String requestingMsg = methodName + "Requesting search from:\n\t" + uri;

            try {
                final TPResponse<VSearchResult<VUserRoute>> r2 = TPClient.SINGLETON.doPost(type, us, uri);

                // A non-200 reply or null results are logged, and the method falls through to
                // return false.
                if (r2.code == 200 && r2.result != null && r2.result.getResults() != null) {
                    final List<VUserWorkoutResult> out = new ArrayList<VUserWorkoutResult>(r2.result.getResults().size());

                    if (r2.result.getResults().size() == 0) {
                        Log.i(TAG, methodName + "No favourites");
                    }

                    for (VUserRoute route : r2.result.getResults()) {

                        // Results are filtered again by the mask bit, so a non-favourite route
                        // returned by the server is skipped.
                        if ((route.getMask() & UserRouteMask.favourite.getFlag()) == 0) {
                            final String noFavMsg = methodName + "Got route that is not a favourite: " + route;

                            Log.i(TAG, noFavMsg);

                            continue;
                        }

                        // Copying id, name and times onto the wrapper puts them into activities.js
                        // alongside the route.
                        final VUserWorkoutResult act = new VUserWorkoutResult();

                        act.setId(route.getId());
                        act.setName(route.getName());
                        act.setCreatedTime(route.getCreatedTime());
                        act.setModifedTime(route.getModifedTime());
                        act.setRoute(route);

                        out.add(act);
                    }

                    // An empty list still goes through refreshCache, which then deletes every .fit
                    // file and writes an empty index.
                    return refreshCache(out);
                } else {
                    Log.e(TAG, String.format("Failed to query upcoming activities"));
                }
            } catch (IOException e) {
                Log.e(TAG, String.format("Failed to query upcoming activities"), e);
            }
        }

        return false;
    }
}
