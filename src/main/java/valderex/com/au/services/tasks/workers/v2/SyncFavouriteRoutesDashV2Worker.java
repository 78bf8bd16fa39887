/*
 * Uploads the phone's cached favourite route files to a Dash device and brings the device's
 * favourites list into line with that cache. run skips devices that lack the routes feature or
 * whose API is too new. Otherwise it reads the device's current favourite courses into a map keyed
 * by course id and passes the map to process. process walks the cached activities that have a
 * route and removes each one's entry from the map. It then uploads the file, rewrites only the
 * course entry, or skips it, using writeFile and putChanges; any course still left in the map
 * afterwards is marked deleted on the device. run must assign the state field before process,
 * writeFile or any progress update uses it.
 */
package valderex.com.au.services.tasks.workers.v2;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.util.CollectionUtils;
import com.drabetec.dash2.protobuf.Model;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.valderex.services.activities.VUserWorkoutResult;
import net.valderex.services.users.routes.VUserRoute;

import org.apache.commons.lang3.ArrayUtils;

import valderex.com.au.api.UserManager;
import valderex.com.au.ble.commands.DashIO;
import valderex.com.au.ble.commands.v2.DashIO_V2;
import valderex.com.au.ble.commands.v2.SyncType;
import valderex.com.au.ble.commands.v2.messages.operations.request.ClosePutFileRequest;
import valderex.com.au.dao.headunit.TPDevice;
import valderex.com.au.devices.DeviceManager;
import valderex.com.au.services.tasks.DeviceState;
import valderex.com.au.services.tasks.workers.ActivityDetailsCache;
import valderex.com.au.services.tasks.workers.CachedActivity;

public class SyncFavouriteRoutesDashV2Worker extends AbstractDashV2Worker
{
    private static final String LOG_TAG = "SyncFavRoutesDshV2Wrkr";

    // Dash builds up to and including this one get the file written a second time after the metadata
    public static final Double DASH_BUILD_NUMBER_NEEDS_DOUBLE_WRITE_FILE = 5047d;

    /**
     * Source of the cached favourite-route entries; each CachedActivity from loadActivitiesDetails
     * pairs the route details with its cached file and that file's crc32.
     */
    public final ActivityDetailsCache mActivityDetailsCache;

    public SyncFavouriteRoutesDashV2Worker(Context context, DashIO_V2 dashIO)
    {
        super(dashIO, SyncType.ROUTES);

        mActivityDetailsCache = new ActivityDetailsCache(
                context, ActivityDetailsCache.ActivityType.FAVOURITE_ROUTES);
    }

    /**
     * Returns false when any upload or course-entry write fails; the result of the final deletion
     * write is not counted. The caller's map is changed: matched entries are removed, and the ones
     * left over are treated as gone from the cache. When the cache directory is missing, it
     * returns true without touching the device.
     */
    public boolean process(Context context, Map<String, Model.Course> oldCloudCourses)
    {
        boolean error = false;

        // Process local cache
        //
        File cacheDir = new File(context.getFilesDir(), "routesfav");

        if (cacheDir.exists())
        {
            Set<CachedActivity> cachedActivities = mActivityDetailsCache.loadActivitiesDetails();

            // The listing is only logged and gates the upload loop; when listFiles returns null,
            // the deletion pass below still runs, so every course in the map is marked deleted.
            File files[] = cacheDir.listFiles();

            if (files!=null)
            {
                Log.i(LOG_TAG, "process Cached course files count = " + files.length);
                Log.i(LOG_TAG, "process Cached course files = " + ArrayUtils.toString(files));
                Log.i(LOG_TAG, "process Cached course details count = " + cachedActivities.size());

                // The total counts every cached entry, including non-routes, but fileNumber is not
                // advanced for a non-route, so with 4 entries of which 1 is not a route,
                // per-course progress only reaches the 3/4 point before the final 100 update.
                int totalCourseFiles = cachedActivities.size();
                // On these builds the file is saved as temporary first and uploaded again as
                // generic after the course entry is written; newer builds get only the temporary
                // upload.
                boolean writeToTemporaryFirst = dashio.device.getBuild()<=DASH_BUILD_NUMBER_NEEDS_DOUBLE_WRITE_FILE;

                // Iterate through the cached file, and compare with dash
                //
                int fileNumber = 0;

                for (CachedActivity cachedActivity : cachedActivities) {

                    VUserWorkoutResult activityDetails = cachedActivity.activityDetails;

                    File cachedFile = cachedActivity.cacheFile;
                    // Default device path for a new course; for a course the device already knows,
                    // it is replaced by the device's own filename so that the same device file is
                    // overwritten.
                    String filename = ".dash/courses/favorites/" + cachedFile.getName();

                    // Check if the result is a course / route
                    VUserRoute route = activityDetails.getRoute();

                    if (route==null) {
                        // Not a course
                        Log.i(LOG_TAG, String.format("process Not a course %d/%d %s", (fileNumber+1), totalCourseFiles, filename));
                        continue;
                    }

                    // ACTIVITY INFO: Get attributes
                    //
                    String courseIdentifier = String.valueOf(route.getId());
                    // The key built next is the domain plus the route id, the same form as the ids
                    // run put into the map, so the remove below finds the device's entry for this
                    // route.
                    long crc32      = cachedActivity.crc32;

                    // Course identifier
                    String uuid = UserManager.SINGLETON.mDomain+"-"+courseIdentifier;

                    Log.i(LOG_TAG, String.format("process Processing cached course %d/%d %s (id=%s)", (fileNumber+1), totalCourseFiles, filename, uuid));

                    // These two values bound this course's share of the progress bar and are
                    // handed to the upload's progress tracker.
                    int progress    = DeviceState.percent(fileNumber, totalCourseFiles);
                    int toProgress  = DeviceState.percent((fileNumber+1),totalCourseFiles);

                    // Get existing cloud course
                    Model.Course oldCourse = oldCloudCourses.remove(uuid);

                    // writeTempFile and writeGenericFile both lead to the same temporary upload
                    // below; metadataChanged alone skips the upload and writes only the course
                    // entry.
                    boolean writeTempFile = false;
                    boolean writeGenericFile = false;

                    boolean fileChanged = false;
                    boolean metadataChanged = false;

                    // Decide if we need to write file / metadata
                    //
                    if (oldCourse==null) {
                        // Write new file
                        Log.d(LOG_TAG, String.format("process Writing new course %s (id=%s)", filename, uuid));
                        // Write changed
                        writeTempFile = true;
                        writeGenericFile = true;

                    } else {
                        // Compare fields
                        //
                        long oldCrc32 = oldCourse.getCrc32() & 0xFFFFFFFFL;

                        // The stored crc32 is a signed 32-bit int, so it is masked to compare with
                        // the cached unsigned value, e.g. int -1 becomes 4294967295. The branches
                        // are tested in order and the first match wins.
                        if (oldCourse.getName()==null) {
                            // Dash has invalid file metadata, fix by rewriting
                            filename = oldCourse.getFilename();
                            writeGenericFile = true;
                            Log.d(LOG_TAG, String.format("process Fixing existing course %s (id=%s)", filename, uuid));
                        } else if (oldCourse.getDeleted()) {
                            // Replace previously deleted activity
                            writeTempFile = true;
                            filename = oldCourse.getFilename();
                            Log.d(LOG_TAG, String.format("process Writing previously deleted course %s (id=%s)", filename, uuid));

                        } else if (oldCrc32!=crc32 && oldCourse.getUpdatedAt()<activityDetails.getModifedTime()) {
                            // Compare crc32's.
                            // Skip dash file if it has the same crc32 as the file we want to write.
                            writeTempFile = true;
                            // The file is replaced only when the checksums differ and the device
                            // copy is older than the cache; if the device copy is newer, control
                            // falls through to the name check.
                            filename = oldCourse.getFilename();
                            Log.d(LOG_TAG, String.format("process Updating existing course %s (id=%s)", filename, uuid));

                        } else if (!CollectionUtils.same(activityDetails.getName(), oldCourse.getName())) {
                            // Just copy metadata, as the name of the associated route has changed
                            metadataChanged = true;
                            // Name-only change: no upload, just a new course entry pointing at the
                            // device's existing file.
                            filename = oldCourse.getFilename();
                            Log.d(LOG_TAG, String.format("process Updating metadata for existing course %s (id=%s)", filename, uuid));

                        } else {
                            // Don't write file, as dash has same data as cache
                            Log.d(LOG_TAG, String.format("process Skipping existing course as cache is not newer than Dash: %s (id=%s)", filename, uuid));
                        }
                    }

                    // A course that matched the final skip branch leaves every flag false, so
                    // nothing is written, but it still advances fileNumber.
                    if (writeTempFile || writeGenericFile || fileChanged || metadataChanged) {

                        state.update(dashio.device, DeviceState.TaskType.routes, null, DeviceState.TaskState.writing, progress);

                        // Unless only the metadata changed, first write to temporary file, and update Dash.favorites later.
                        if (!metadataChanged && !writeFile(filename, cachedFile, crc32, ClosePutFileRequest.OpCode.SAVE_TEMPORARY, progress, toProgress)) {
                            error = true;
                            Log.w(LOG_TAG, String.format("process Write Temporary FAILED - %s", filename));
                        } else {

                            // Reached after a successful temporary upload or for a metadata-only
                            // change.
                            Model.Course.Builder dashCourseBuilder = Model.Course.newBuilder();
                            dashCourseBuilder.setId(uuid);
                            dashCourseBuilder.setFilename(filename);
                            dashCourseBuilder.setType(Model.CourseType.COURSE_TYPE_FAVORITE);

                            // A new course takes its creation time from the cache's modified time;
                            // an existing one keeps the device's creation time.
                            if (oldCourse==null) {
                                dashCourseBuilder.setCreatedAt(activityDetails.getModifedTime());
                            } else {
                                dashCourseBuilder.setCreatedAt(oldCourse.getCreatedAt());
                            }

                            // The cast keeps the low 32 bits, the reverse of the mask used in the
                            // comparison above.
                            dashCourseBuilder.setCrc32((int) crc32);
                            dashCourseBuilder.setName(activityDetails.getName());

                            // This field is optional. When null, do not set it on the built object
                            if (route.getDistance()!=null) {
                                dashCourseBuilder.setDistance(route.getDistance());
                            }

                            // This field is optional. When null, do not set it on the built object
                            if (route.getAscent()!=null) {
                                dashCourseBuilder.setAscent(route.getAscent());
                            }

                            // The device's active flag is carried over; new courses start
                            // inactive.
                            boolean active = oldCourse!=null ? oldCourse.getActive() : false;
                            dashCourseBuilder.setActive(active);

                            // Ensure that after each write, the updated_at timestamp is > than previous
                            long updatedAt = activityDetails.getModifedTime();
                            // For example, a cache modified time of 1000 against a device
                            // updatedAt of 1500 gives 1501. This case arises on the fix and rename
                            // paths, where the device copy may be newer.
                            if (oldCourse!=null && updatedAt<=oldCourse.getUpdatedAt()) {
                                updatedAt = oldCourse.getUpdatedAt() + 1;
                            }

                            dashCourseBuilder.setUpdatedAt(updatedAt);
                            dashCourseBuilder.setDeleted(false);
                            Model.Course dashCourseNew = dashCourseBuilder.build();

                            Log.d(LOG_TAG, String.format("process Built course info: %s", dashCourseBuilder));

                            // Each course is sent as its own one-entry change set, so a failure
                            // affects only that course.
                            Model.Changes.Builder changesBuilder = Model.Changes.getDefaultInstance().toBuilder();
                            changesBuilder.addCourses(dashCourseNew);
                            Model.Changes favoritesChanges = changesBuilder.build();

                            // After having done all the individual file operations, write
                            // Dash.favorites file last
                            if (!putChanges(favoritesChanges)) {
                                // A failed entry write skips the second upload. On builds that
                                // need the double write, the generic upload also runs for
                                // metadata-only changes, even though no temporary upload was made
                                // for them.
                                Log.w(LOG_TAG, String.format("process Put Changes FAILED - %s", filename));
                                error = true;
                            } else if (!writeToTemporaryFirst) {
                                // If not writing file to both .dash/ and temporary, mark writing complete
                                state.update(DeviceState.TaskState.writing, toProgress);
                            } else {
                                // Or if writing to both, write to inner (valid) directory after
                                // writing Dash.favorite file
                                if (!writeFile(filename, cachedFile, crc32, ClosePutFileRequest.OpCode.SAVE_GENERIC, progress, toProgress)) {
                                    Log.w(LOG_TAG, String.format("process Write Generic FAILED - %s", filename));
                                    error = true;
                                } else {
                                    // All writing completed successfully
                                    state.update(DeviceState.TaskState.writing, toProgress);
                                }
                            }
                        }
                    }

                    fileNumber++;
                }
            }

            // Remove any files no longer in cache
            //
            List<Model.Course> coursesToDelete = new LinkedList<Model.Course>();

            // Entries still in the map have no matching cached route; each is resent with deleted
            // set and the current time as updatedAt, so it is newer than the device's copy.
            for (Model.Course dashCourse : oldCloudCourses.values()) {
                Log.d(LOG_TAG, String.format("process Deleting dash course file - %s", dashCourse.getFilename()));
                Model.Course.Builder builder = Model.Course.newBuilder(dashCourse);
                builder.setDeleted(true);
                builder.setUpdatedAt(System.currentTimeMillis());
                coursesToDelete.add(builder.build());
            }

            if (coursesToDelete.size()>0) {
                Model.Changes.Builder builder = Model.Changes.getDefaultInstance().toBuilder();
                builder.addAllCourses(coursesToDelete);
                // The result is ignored, so a failed deletion does not set error.
                putChanges(builder.build());
            }

            // ========== END =========
            if (error) {
                // There was an error
                state.onError();
            } else {
                // Successful
                state.update(DeviceState.TaskState.writing, 100);
            }
        }

        else {
            Log.w(LOG_TAG, "process Cache directory does not exist. Exiting. " + cacheDir);
        }

        return !error;
    }


    /**
     * Sends a change set with the second argument true; both a false result and an IOException
     * give false.
     */
    public final boolean putChanges(Model.Changes favouriteChanges) {
        boolean result = false;
        Log.d(LOG_TAG, "putChanges " + favouriteChanges);

        try {
            if (dashio.putChanges(favouriteChanges, true)) {
                result = true;
            }
        } catch (IOException e) {
        }

        return result;
    }

    /**
     * Returns true without doing anything when the device does not list the routes feature or its
     * API is too new, and false only when an exception escapes. A failed process still returns
     * true but leaves the last route sync time unchanged.
     */
    @Override
    public boolean run(Context context, DeviceState state)
    {
        // Check that the Dash supports sync
        String[] features = dashio.device.getHasFeatures();

        if (features!=null && ArrayUtils.contains(features, TPDevice.Features.ROUTES.getString())) {
            // Can run

        } else {
            return true;
        }

        if (!canSyncDevice()) {
            Log.w(LOG_TAG, "Dash API is newer than app supports. Exiting.");
            return true;
        }

        this.state = state;

        try
        {
            // Only favourite-type courses are kept; when ids repeat, the later entry overwrites
            // the earlier one.
            Map<String, Model.Course> oldCloudCourses = new HashMap<String, Model.Course>();
            Model.Changes oldFavouriteChanges = dashio.getFavouriteCoursesChanges();

            if (oldFavouriteChanges!=null) {
                List<Model.Course> courseList = oldFavouriteChanges.getCoursesList();

                if (courseList!=null) {
                    // Check that it is a real favorite
                    for (Model.Course course : courseList) {
                        if (course.getType()== Model.CourseType.COURSE_TYPE_FAVORITE) {
                            oldCloudCourses.put(course.getId(), course);
                        }
                    }
                }
            }

            boolean success = process(context, oldCloudCourses);

            if (success) {
                // The sync time is recorded, and DeviceManager is saved to persist it, only when
                // process reported no failure.
                dashio.device.setLastRouteSync(System.currentTimeMillis());
                DeviceManager.SINGLETON.save();
            }

            return true;
        }
        catch (Exception exception)
        {
            log_e(exception);
            return false;
        }
    }

    /**
     * Uploads the cached file to the device path with the given opCode and reports progress in the
     * writing state between fromProgress and toProgress; an IOException gives false.
     */
    public final boolean writeFile(String filename, File cachedFile, long crc32,
                              ClosePutFileRequest.OpCode opCode, int fromProgress, int toProgress) {

        boolean result;

        try
        {
            result = dashio.upload(filename, cachedFile, crc32, opCode,
                    DashIO.getProgressTracker(state, null, DeviceState.TaskState.writing, fromProgress, toProgress));

        }
        catch (IOException e)
        {
            result = false;
        }

        return result;
    }


}
