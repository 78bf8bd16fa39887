/*
 * Builds the map of a user's favourite courses, which the inherited course sync then uses to
 * refresh the cached files and device records. getRemoteFileMap posts a route search with the
 * favourite mask and checks the favourite bit again on each result. Each kept route becomes a
 * course record keyed by its domain-prefixed id. The companion's getCacheDir returns the same
 * directory without needing an instance.
 */
package com.drabetec.link.cloud.workers

import android.content.Context
import android.util.Log
import com.drabetec.utils.TAG
import com.google.gson.reflect.TypeToken
import com.drabetec.dash2.protobuf.Model
import net.valderex.enums.UserRouteMask
import net.valderex.services.VSearchResult
import net.valderex.services.users.routes.VUserRoute
import net.valderex.services.users.routes.VUserRouteSearch
import valderex.com.au.api.TPClient
import java.io.File
import java.io.IOException
import java.util.Locale

class SyncFavoriteCoursesCloudWorker: SyncCoursesCloudWorker() {

    override val modelType = Model.ModelType.COURSE_FAVORITE

    override fun getCacheDir(context: Context): File {
        return Companion.getCacheDir(context)
    }

    override fun getRemoteFileMap(userId: Long): Map<String, Model.Course> {
        val remoteFileMap = HashMap<String, Model.Course>()

        // Query user courses
        var courseRequest = VUserRouteSearch()

        var route = VUserRoute()
        // The request asks for favourites, and the loop below still drops any returned route whose
        // mask lacks the favourite bit.
        route.mask = UserRouteMask.favourite.flag

        courseRequest.route = route
        courseRequest.userIds = listOf(userId)

        var type = object : TypeToken<VSearchResult<VUserRoute>>() {}.type
        // The path is formatted with Locale.US so the number 50 is written in ASCII digits
        // whatever the device locale.
        var response = TPClient.SINGLETON.doPost<VSearchResult<VUserRoute>>(type,
            courseRequest,
            String.format(Locale.US,
                "/rest/users/route/search/0/%d",
                50))

        // A non-200 code, a null result or a null results list all fall through to the IOException
        // below, while an empty list returns an empty map.
        if (response.code == 200) {
            val searchResult = response.result as VSearchResult<VUserRoute>?
            searchResult?.results?.let {
                if (searchResult.results.size == 0) {
                    Log.i(TAG, "No courses found");
                }

                // Filter
                val filteredCourses = ArrayList<VUserRoute>()
                for (course in searchResult.results) {
                    // A route passes when its mask has the favourite bit set, whatever other bits
                    // it also carries.
                    if ((course.mask and UserRouteMask.favourite.flag) != 0L) {
                        filteredCourses.add(course)
                    }
                }

                val courseFormat = CourseFormat.FIT
                for (course in filteredCourses) {
                    // ID includes the domain prefix
                    val userId = course.id
                    // With domain "abc" and id 42 the key is "abc-42". getIdWithoutDomain later
                    // turns it back into 42 for the download path, and the cached file is named
                    // after this key.
                    val id = SyncFilesCloudWorker.getIdWithDomain(userId)
                    val downloadLocation = ".dash/courses/favorites/" + id + "." + courseFormat.extension

                    // createdTime falls back to the current time when null; deleted and active are
                    // always false, and the course refresh adds the crc later.
                    remoteFileMap.put(id, Model.Course.newBuilder()
                        .setName(course.name)
                        .setType(Model.CourseType.COURSE_TYPE_FAVORITE)
                        .setDeleted(false)
                        .setId(id)
                        .setCreatedAt(course.createdTime ?: System.currentTimeMillis())
                        .setUpdatedAt(course.modifiedTime)
                        .setActive(false)
                        .setDistance(course.distance.toInt())
                        .setAscent(course.ascent)
                        .setFilename(downloadLocation)
                        .build())
                }

                // This returns from inside let, so the throw is reached only when the let body did
                // not run.
                return remoteFileMap
            }
        }

        throw IOException("Failed to query courses")
    }

    companion object {
        fun getCacheDir(context: Context): File {
            return File(context.getFilesDir(), "courses/favorite")
        }
    }
}
