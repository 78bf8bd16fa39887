/*
 * Persists sets of CachedActivity as JSON in the private SyncActivitiesCache preferences file.
 * There is one key per activity type, so each instance reads and writes only the entry for its
 * type.
 */
package valderex.com.au.services.tasks.workers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Set;

import valderex.com.au.utils.GsonManager;

public class ActivityDetailsCache {

    /**
     * Each constant carries its own preferences key, so the three caches never overwrite each
     * other.
     */
    public static enum ActivityType {
        CALENDAR_WORKOUTS("CACHED_WORKOUTS"),
        CALENDAR_ROUTES("CACHED_ROUTES"),
        FAVOURITE_ROUTES("CACHED_FAVOURITE_ROUTES");

        public final String mCacheKey;

        ActivityType(String cacheKey) {
            this.mCacheKey = cacheKey;
        }
    }

    public final SharedPreferences mPrefs;
    public final ActivityType mActivityType;

    public ActivityDetailsCache(Context context, ActivityType activityType) {
        this.mPrefs = context.getSharedPreferences("SyncActivitiesCache", Context.MODE_PRIVATE);
        this.mActivityType = activityType;
    }

    public Set<CachedActivity> loadActivitiesDetails() {
        // A missing key yields a new empty set. Otherwise Gson rebuilds the set, with the
        // TypeToken keeping the element type.
        String storedActivityDetails = mPrefs.getString(mActivityType.mCacheKey, null);
        if (storedActivityDetails == null) {
            return new HashSet<CachedActivity>(0);
        }
        Type collectionType = new TypeToken<Set<CachedActivity>>() {}.getType();
        return GsonManager.getInstance(true).fromJson(storedActivityDetails, collectionType);
    }

    /**
     * Replaces the whole stored set for this type. apply updates memory at once and writes to disk
     * in the background.
     */
    public void saveActivitiesDetails(Set<CachedActivity> cachedActivityDetails) {
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        final String json = GsonManager.getInstance(true).toJson(cachedActivityDetails);
        prefsEditor.putString(mActivityType.mCacheKey, json);
        prefsEditor.apply();
    }

}
