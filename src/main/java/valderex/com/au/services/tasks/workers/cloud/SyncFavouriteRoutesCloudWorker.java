/*
 * Sets up the shared favourite-activity cloud sync for favourite routes by passing 2, "index.dif"
 * and the FAVOURITE_ROUTES type to the base class, and declares the UserRouteExportType constants.
 */
package valderex.com.au.services.tasks.workers.cloud;

import android.content.Context;

import valderex.com.au.services.tasks.workers.ActivityDetailsCache;

public class SyncFavouriteRoutesCloudWorker extends AbstractSyncFavouriteActivitiesCloudWorker {

    public enum UserRouteExportType {
        fit,
        fitdash,
        stages,
        gpx,
        tiles,
        config;

        UserRouteExportType() {
        }
    }

    public SyncFavouriteRoutesCloudWorker(Context context) {
        super(context, 2, "index.dif", ActivityDetailsCache.ActivityType.FAVOURITE_ROUTES);
    }
}
