/*
 * Stores sets of CachedActivity as JSON in the SharedPreferences file "SyncActivitiesCache", one
 * entry per ActivityType, under that type's cache key.
 */
package com.drabetec.link.tasks.tasks.workers;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

import valderex.com.au.utils.GsonManager;

public class ActivityDetailsCache
{
    public enum ActivityType
    {
        CALENDAR_WORKOUTS("CACHED_WORKOUTS"),
        CALENDAR_ROUTES("CACHED_ROUTES"),
        FAVOURITE_ROUTES("CACHED_FAVOURITE_ROUTES");

        public final String mCacheKey;

        ActivityType(String cacheKey)
        {
            mCacheKey = cacheKey;
        }

        public String getCacheKey()
        {
            return mCacheKey;
        }

    }

    public final ActivityType mActivityType;
    public final SharedPreferences mPrefs;

    public ActivityDetailsCache(Context context, ActivityType activityType)
    {
        // Mode 0 is Context.MODE_PRIVATE.
        mPrefs = context.getSharedPreferences("SyncActivitiesCache", 0);
        mActivityType = activityType;
    }

    /**
     * Replaces the whole stored set for this type.
     */
    public void saveActivitiesDetails(Set<CachedActivity> cachedActivityDetails)
    {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a write failure is not reported to the caller.
        mPrefs.edit().putString(mActivityType.mCacheKey, GsonManager.getInstance(true).toJson(cachedActivityDetails)).apply();
    }
}
