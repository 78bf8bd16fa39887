package valderex.com.au.services.tasks.workers.v2;

import android.content.Context;
import android.util.Log;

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

public class SyncCalendarRoutesDashV2Worker
        extends AbstractDashV2Worker
{
    private static final String TAG = "SyncCalRoutesDshV2Wrkr";

    /**
     * Dash builds up to and including this number need the route file written a second time after
     * the course entry.
     */
    public final static Double DASH_BUILD_NUMBER_NEEDS_DOUBLE_WRITE_FILE = 5047.;

    public final ActivityDetailsCache mActivityDetailsCache;

    public SyncCalendarRoutesDashV2Worker(
            Context context,
            DashIO_V2 dashio)
    {
        super(dashio, SyncType.ROUTES);

        mActivityDetailsCache = new ActivityDetailsCache(context, ActivityDetailsCache.ActivityType.CALENDAR_ROUTES);
    }

    @Override
    public boolean run(
            final Context context,
            final DeviceState state)
    {
        // Sync supported?
        final String[] hasFeatures = dashio.device.getHasFeatures();
        // Devices that do not report the routes feature skip this sync and still report success.
        if ((hasFeatures != null) && ArrayUtils.contains(hasFeatures, TPDevice.Features.ROUTES.getString()))
        {
            // Skip the sync if the Dash API is newer than the app supports.
            if (!canSyncDevice())
            {
                Log.w(TAG, "Dash API is newer than app supports. Exiting.");

                // Not an error, this sync step is only skipped.
                return true;
            }

            this.state = state;

            try
            {
                // Get information about the currently saved course files.
                Model.Changes changes = dashio.getCalendarCoursesChanges();

                // Go through the course information and add each file into a map for processing.
                Map<String, Model.Course> map = new HashMap<>();
                if (changes != null)
                {
                    List<Model.Course> courses = changes.getCoursesList();
                    if (courses != null)
                    {
                        for (Model.Course course : courses)
                        {
                            // Only want calendar courses.
                            Model.CourseType courseType = course.getType();
                            if (courseType == Model.CourseType.COURSE_TYPE_CALENDAR)
                            {
                                map.put(course.getId(), course);
                            }
                        }
                    }
                }

                // Process all the saved workouts and course files, removing courses from the map as they are handled.
                // Anything left in the map is deleted from the Dash.
                boolean success = process(context, map);

                // Only record the sync time when the sync was successful.
                if (success)
                {
                    dashio.device.setLastRouteSync(System.currentTimeMillis());
                    DeviceManager.SINGLETON.save();
                }

                // Returns true even when process reports an error; only an exception fails the
                // run.
                return true;
            }
            catch (Exception e)
            {
                log_e(e);
                return false;
            }
        }

        // Not supported but it's not really an error.
        return true;
    }

    /**
     * Map holds the Dash's calendar courses by id. Matched entries are removed as cached
     * activities are handled; whatever remains is marked deleted on the Dash. Returns false if any
     * write failed.
     */
    public boolean process(
            final Context context,
            final Map<String, Model.Course> map)
    {
        // Did a sync error occur.
        boolean error = false;

        File location = new File(context.getFilesDir(), "routescal");
        if (location.exists())
        {
            // Get the details of all the cached activities.
            Set<CachedActivity> activities = mActivityDetailsCache.loadActivitiesDetails();

            // Get a list of all current course files on local storage.
            File[] courseCacheFiles = location.listFiles();
            if (courseCacheFiles != null)
            {
                Log.d(TAG, "process Cached course files count = " + courseCacheFiles.length);
                Log.d(TAG, "process Cached course files = " + ArrayUtils.toString(courseCacheFiles));

                Log.d(TAG, "process Cached course details count = " + activities.size());

                // Number of courses to be synced with Dash.
                final int writeCount = activities.size();

                // Older Dash builds need the route file written a second time.
                int dashVersion = 0;
                Double dashBuild = dashio.device.getBuild();
                // A null build here would throw on unboxing.
                if (dashBuild <= DASH_BUILD_NUMBER_NEEDS_DOUBLE_WRITE_FILE)
                {
                    dashVersion = 1;
                }

                // The current count of courses processed.
                int currentCount = 0;

                // The count of courses successfully written, used for the progress.
                int writtenCount = 0;

                // Process all the saved activity/courses.
                for (CachedActivity cachedActivity : activities)
                {
                    // Get the stored details.
                    final VUserWorkoutResult activityDetails = cachedActivity.activityDetails;

                    // The course id is combined with the user's domain so it is unique across accounts.
                    final String cid = String.valueOf(activityDetails.getActivityId());
                    // For example, domain "abc" and activity 42 give the id "abc-42".
                    final String id = UserManager.SINGLETON.mDomain + "-" + cid;

                    // The file name created without the local cache directory.
                    final File cacheFile = cachedActivity.cacheFile;
                    String filename = ".dash/courses/calendar/" + cacheFile.getName();

                    // Get any route information for the activity.
                    VUserRoute activityRoute = activityDetails.getRoute();
                    if (activityRoute == null)
                    {
                        // An activity that is not a route.
                        String msg = String.format("process Not a course %d/%d %s (id=%s)", currentCount + 1, writeCount, filename, id);
                        Log.d(TAG, msg);
                    }
                    else
                    {
                        String msg = String.format("process Processing cached course %d/%d %s (id=%s)", ++currentCount, writeCount, filename, id);
                        Log.d(TAG, msg);

                        // The starting progress for this course route file write.
                        final int progressStart = DeviceState.percent(writtenCount, writeCount);

                        // The ending progress for this course route file write.
                        final int progressEnd = DeviceState.percent(writtenCount + 1, writeCount);

                        final long crcActivity = cachedActivity.crc32;

                        // See if a course entry already exists for the activity on the Dash.
                        Model.Course course;
                        // Removing here keeps this course from being deleted after the loop.
                        course = map.remove(id);

                        boolean needsWrite = false;
                        boolean metadataOnly = false;

                        if (course == null)
                        {
                            needsWrite = true;
                            msg = String.format("process Writing new course %s (id=%s)", filename, id);
                            Log.d(TAG, msg);
                        }

                        // A course entry already exists on the Dash.
                        else
                        {
                            // The Dash stores the crc as a signed int, so it is masked to an
                            // unsigned 32-bit value to compare with the cached crc; e.g. -1
                            // becomes 4294967295.
                            final long crcDash = ((long) course.getCrc32()) & 0xFFFFFFFFL;

                            // Broken entry without a name, rewrite it.
                            if (course.getName() == null)
                            {
                                filename = course.getFilename();
                                needsWrite = true;
                                msg = String.format("process Fixing existing course %s (id=%s)", filename, id);
                                Log.d(TAG, msg);
                            }

                            // Deleted on Dash but not on the activity?
                            else if (course.getDeleted())
                            {
                                filename = course.getFilename();
                                needsWrite = true;
                                msg = String.format("process Writing previously deleted course %s (id=%s)", filename, id);
                                Log.d(TAG, msg);
                            }

                            // The route crc does not match and the activity is newer than the Dash entry.
                            else if ((crcDash != crcActivity) && (course.getUpdatedAt() < activityDetails.getModifedTime()))
                            {
                                filename = course.getFilename();
                                msg = String.format("process Updating existing course %s (id=%s)", filename, id);
                                Log.d(TAG, msg);

                                needsWrite = true;
                            }

                            // Changed metadata value.
                            else if (!(same(activityDetails.getName(), course.getName()) &&
                                    same(activityDetails.getTz(), course.getTimezone()) &&
                                    same(activityDetails.getTs(), course.getScheduledAt())))
                            {
                                filename = course.getFilename();
                                needsWrite = true;
                                metadataOnly = true;
                                msg = String.format("process Updating metadata for existing course %s (id=%s)", filename, id);
                                Log.d(TAG, msg);
                            }

                            else
                            {
                                msg = String.format("process Skipping existing course as cache is not newer than Dash: %s (id=%s)", filename, id);
                                Log.d(TAG, msg);
                            }
                        }

                        // Upload if the file does not currently exist on the Dash or the file needs to be updated.
                        if (needsWrite)
                        {
                            // Update that write of the course is beginning.
                            state.update(dashio.device, DeviceState.TaskType.routes, null, DeviceState.TaskState.writing, progressStart);

                            // Metadata-only updates skip the temporary file write and only put the
                            // course entry.
                            if ((!metadataOnly) && (!writeFile(filename, cacheFile, crcActivity, ClosePutFileRequest.OpCode.SAVE_TEMPORARY, progressStart, progressEnd)))
                            {
                                String errorMsg = String.format("process Write Temporary FAILED - %s", filename);
                                Log.w(TAG, errorMsg);

                                // Failures mean the process should error so the next process can continue to try and fix things
                                error = true;

                                // On failure the course is skipped but the loop continues with the
                                // rest.
                                continue;
                            }

                            // Create the database entry for the course information.
                            Model.Course.Builder courseBuilder = Model.Course.newBuilder();
                            courseBuilder.setId(id);
                            courseBuilder.setFilename(filename);
                            courseBuilder.setType(Model.CourseType.COURSE_TYPE_CALENDAR);
                            Long createdAt;

                            if (course == null)
                            {
                                createdAt = activityDetails.getModifedTime();
                            }
                            else
                            {
                                createdAt = course.getCreatedAt();
                            }

                            courseBuilder.setCreatedAt(createdAt);

                            // Narrowed back to a signed int to match the Dash's field; the bits
                            // are unchanged.
                            courseBuilder.setCrc32((int) crcActivity);
                            courseBuilder.setName(activityDetails.getName());
                            courseBuilder.setTimezone(activityDetails.getTz());
                            Long scheduledAt = activityDetails.getTs();
                            if (scheduledAt != null)
                            {
                                courseBuilder.setScheduledAt(scheduledAt);
                            }

                            if (activityRoute.getDistance() != null)
                            {
                                courseBuilder.setDistance(activityRoute.getDistance());
                            }

                            if (activityRoute.getAscent() != null)
                            {
                                courseBuilder.setAscent(activityRoute.getAscent());
                            }

                            // Copy details from the existing course entry, if there is one.
                            courseBuilder.setActive(course == null ? false : course.getActive());

                            // The update time must be newer than the one on the Dash.
                            long updatedAt = activityDetails.getModifedTime();
                            if ((course != null) && (updatedAt <= course.getUpdatedAt()))
                            {
                                // For example, a Dash time of 1000 and activity time of 900 give
                                // 1001, so the Dash accepts the entry as newer.
                                updatedAt = course.getUpdatedAt() + 1L;
                            }
                            courseBuilder.setUpdatedAt(updatedAt);
                            courseBuilder.setDeleted(false);

                            Model.Course newCourse = courseBuilder.build();

                            msg = String.format("process Built course info: %s", courseBuilder);
                            Log.d(TAG, msg);

                            Model.Changes.Builder info = Model.Changes.getDefaultInstance().toBuilder();
                            info.addCourses(newCourse);

                            if (putChanges(info.build()))
                            {
                                // Write a second time for older Dash builds.
                                if (dashVersion == 1)
                                {
                                    if (!writeFile(filename, cacheFile, crcActivity, ClosePutFileRequest.OpCode.SAVE_GENERIC, progressStart, progressEnd))
                                    {
                                        String errorMsg = String.format("process Write Generic FAILED - %s", filename);
                                        Log.w(TAG, errorMsg);

                                        // Failures mean the process should error so the next process can continue to try and fix things
                                        error = true;

                                        continue;
                                    }
                                }

                                // Update sync status that the course was written.
                                state.update(DeviceState.TaskState.writing, progressEnd);
                                writtenCount++;
                            }
                            else
                            {
                                String errorMsg = String.format("process Put Changes FAILED - %s", filename);
                                Log.w(TAG, errorMsg);

                                // Failures mean the process should error so the next process can continue to try and fix things
                                error = true;

                                continue;
                            }
                        }
                    }
                }
            }

            // Go through all the remaining existing course files, delete them from Dash.
            // What remains here has no matching cached course.
            List<Model.Course> courseDeletes = new LinkedList<>();
            for (Model.Course course : map.values())
            {
                String msg = String.format("process Deleting dash course file - %s", course.getFilename());
                Log.d(TAG, msg);

                Model.Course.Builder builder = Model.Course.newBuilder(course);
                builder.setDeleted(true);
                // The deletion gets the current time so it is newer than the Dash's entry.
                builder.setUpdatedAt(System.currentTimeMillis());
                courseDeletes.add(builder.build());
            }

            if (courseDeletes.size() > 0)
            {
                Model.Changes.Builder info = Model.Changes.getDefaultInstance().toBuilder();
                info.addAllCourses(courseDeletes);

                // A failure to put deletions is not counted as a sync error.
                putChanges(info.build());
            }

            // Report the result of the sync.
            if (error)
            {
                state.onError();
            }
            else
            {
                state.update(DeviceState.TaskState.writing, 100);
            }
        }
        else
        {
            Log.w(TAG, "process Cache directory does not exist. Exiting. " + location);
        }

        // A missing cache directory counts as success, and the Dash courses are left untouched.
        return error == false;
    }

    private boolean same(Object a, Object b)
    {
        // Two nulls count as the same; null versus a value does not.
        boolean result =
                ((a == null) && (b == null)) ||
                        ((a != null) && a.equals(b));
        return result;
    }

    public final boolean putChanges(Model.Changes changes)
    {
        String msg = "putChanges " + changes;
        Log.d(TAG, msg);

        boolean writeSucceeded = false;

        try
        {
            if (dashio.putChanges(changes, true))
            {
                writeSucceeded = true;
            }
        }
        catch (IOException e)
        {
            // Failure.
        }

        return writeSucceeded;
    }

    public final boolean writeFile(String fileName, File file, long crc, ClosePutFileRequest.OpCode opCode, int progressStart, int progressEnd)
    {
        boolean writeSucceeded = false;
        try
        {
            writeSucceeded = dashio.upload(fileName, file, crc, opCode,
                    DashIO.getProgressTracker(state, null, DeviceState.TaskState.writing, progressStart, progressEnd));
        }
        catch (IOException e)
        {
            // Failure.
        }

        return writeSucceeded;
    }
}
