package com.drabetec.link.cloud.workers

import android.content.Context
import android.util.Log
import au.com.valderex.enums.ActivityType
import au.com.valderex.enums.UserWorkoutState
import au.com.valderex.enums.WorkoutType
import com.drabetec.dash2.protobuf.Model
import com.drabetec.link.device.DeviceManager
import com.drabetec.utils.TAG
import com.google.gson.reflect.TypeToken
import net.valderex.services.VSearchInput
import net.valderex.services.VSearchResult
import net.valderex.services.activities.VUserWorkoutResult
import net.valderex.services.files.VUserWorkoutFileSearch
import valderex.com.au.api.TPClient
import java.io.File
import java.io.IOException
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

/**
 * Syncs the user's pending ride workouts of the coming days (the longest workout-days setting of
 * the saved devices) as the calendar workouts of the Dash v2 caches.
 */
class SyncCalendarWorkoutsCloudWorker: SyncWorkoutsCloudWorker() {

    val modelType = Model.ModelType.WORKOUT_CALENDAR
    val workoutFileFormat = WorkoutFileFormat.DASH2

    override fun getCacheDir(context: Context): File {
        return Companion.getCacheDir(context)
    }

    override fun getRemoteFileMap(userId: Long): Map<String, Model.Workout> {
        val remoteFileMap = HashMap<String, Model.Workout>()
        // Workout filenames take the extension of CourseFormat.FIT.
        val fileExtension = CourseFormat.FIT.extension

        for (workout in getUpcomingActivities(userId, true)) {
            // Only structured workouts (scheduled.simple explicitly false) have a workout file.
            if (workout.workoutId == null || workout.scheduled?.simple != false) continue

            // The key is the workout id with the domain prefix; download takes the workout id
            // back from it.
            val id = SyncFilesCloudWorker.getIdWithDomain(workout.workoutId)
            val builder = Model.Workout.newBuilder()
                .setId(id)
                .setName(workout.name ?: "")
                .setType(Model.WorkoutType.WORKOUT_TYPE_CALENDAR)
                .setActive(false)
                .setScheduledAt(workout.ts ?: 0L)
                .setCreatedAt(workout.createdTime ?: System.currentTimeMillis())
                .setUpdatedAt(workout.modifedTime ?: 0L)
                .setDeleted(false)
                .setFilename(".dash/workouts/calendar/$id.$fileExtension")
            workout.tz?.let { builder.setTimezone(it) }
            // Workouts with the same workoutId share a key; the last one in the list wins.
            remoteFileMap[id] = builder.build()
        }

        return remoteFileMap
    }

    companion object {
        fun getCacheDir(context: Context): File {
            return File(context.getFilesDir(), "workouts/calendar")
        }

        /**
         * The user's pending ride activities scheduled from today to the longest workout-days
         * setting of the saved devices ahead. With workouts, only those with a workout and no
         * file; otherwise every one, as courses need the route of each.
         */
        fun getUpcomingActivities(userId: Long, workouts: Boolean): List<VUserWorkoutResult> {
            // The window runs from local midnight today, so a workout earlier today is still
            // included, to midnight lookAheadDays later. For example, 7 days asked at 15:00 on the
            // 3rd gives 00:00 on the 3rd to 00:00 on the 10th.
            val lookAheadDays = DeviceManager.instance.getMaxSyncAheadDays()
            val calendar = GregorianCalendar()
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            // The range bounds are epoch milliseconds passed as Doubles.
            val floorTs = calendar.timeInMillis.toDouble()
            calendar.add(Calendar.DAY_OF_YEAR, lookAheadDays)

            val filter = VUserWorkoutFileSearch()
            filter.ranges = hashMapOf("ts" to listOf(floorTs, calendar.timeInMillis.toDouble()))
            filter.userIds = listOf(userId)
            filter.state = UserWorkoutState.pending
            filter.sports = listOf(ActivityType.ride)
            // Only for workouts: rest days are dropped, and only activities with a workout and no
            // file yet are kept.
            if (workouts) {
                filter.excludeWorkouts = listOf(WorkoutType.rest)
                filter.isNull = listOf("fileId")
                filter.isNotNull = listOf("workoutId")
            }

            val input = VSearchInput(filter)
            // Only these fields come back in the results. A field that getRemoteFileMap reads must
            // be listed here, or it arrives null.
            input.fields = listOf("name", "state", "modifedTime", "createdTime", "workout", "workoutId", "activityId",
                "route", "scheduled.durationSecs", "scheduled.time", "scheduled.preDescr", "scheduled.tscorepwr",
                "ts", "tz", "scheduled.simple")

            val type = object : TypeToken<VSearchResult<VUserWorkoutResult>>() {}.type
            val response = TPClient.SINGLETON.doPost<VSearchResult<VUserWorkoutResult>>(type, input,
                String.format(Locale.US, "/rest/users/workouts/search/0/%d", 100))

            // Only status 200 with a results list returns. An empty list is a valid answer and is
            // only logged.
            if (response.code == 200) {
                val searchResult = response.result as VSearchResult<VUserWorkoutResult>?
                searchResult?.results?.let {
                    if (it.isEmpty()) {
                        Log.i(TAG, "No upcoming activities found")
                    }
                    return it
                }
            }

            // A failed query aborts the sync rather than being taken as an empty calendar.
            throw IOException("Failed to query upcoming activities")
        }
    }
}
