package com.drabetec.link.cloud.workers

import android.content.Context
import com.drabetec.dash2.protobuf.Model
import java.io.File

/**
 * Syncs the routes of the user's pending ride activities of the coming days as the calendar
 * courses of the Dash v2 caches.
 */
class SyncCalendarCoursesCloudWorker: SyncCoursesCloudWorker() {

    /**
     * Tells the base worker which kind of change this worker syncs: calendar courses only.
     */
    override val modelType = Model.ModelType.COURSE_CALENDAR

    override fun getCacheDir(context: Context): File {
        return Companion.getCacheDir(context)
    }

    override fun getRemoteFileMap(userId: Long): Map<String, Model.Course> {
        val remoteFileMap = HashMap<String, Model.Course>()
        val courseFormat = CourseFormat.FIT

        // false asks for every pending ride, not only those with a workout, as courses come from
        // any activity planned on a route.
        for (activity in SyncCalendarWorkoutsCloudWorker.getUpcomingActivities(userId, false)) {
            // Only activities planned on a route are courses.
            val route = activity.route ?: continue
            val routeId = route.id ?: continue

            // The key is the route id with the domain prefix; the download takes the route id back
            // from it.
            val id = SyncFilesCloudWorker.getIdWithDomain(routeId)
            // createdAt falls back to the current time, so a route without one gets a new value on
            // each run. updatedAt falls back to the activity's time, then to 0.
            val builder = Model.Course.newBuilder()
                .setId(id)
                .setName(route.name ?: activity.name ?: "")
                .setType(Model.CourseType.COURSE_TYPE_CALENDAR)
                .setActive(false)
                .setDistance(route.distance?.toInt() ?: 0)
                .setAscent(route.ascent ?: 0)
                .setScheduledAt(activity.ts ?: 0L)
                .setCreatedAt(route.createdTime ?: System.currentTimeMillis())
                .setUpdatedAt(route.modifiedTime ?: activity.modifedTime ?: 0L)
                .setDeleted(false)
                .setFilename(".dash/courses/calendar/" + id + "." + courseFormat.extension)
            activity.tz?.let { builder.setTimezone(it) }
            // Activities on the same route share a key, so the later one in the list replaces the
            // earlier.
            remoteFileMap[id] = builder.build()
        }

        return remoteFileMap
    }

    companion object {
        fun getCacheDir(context: Context): File {
            // The same directory that the override returns; the companion form needs no worker
            // instance.
            return File(context.getFilesDir(), "courses/calendar")
        }
    }
}
