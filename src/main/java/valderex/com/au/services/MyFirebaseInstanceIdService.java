package valderex.com.au.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import valderex.com.au.api.TPClient;
import valderex.com.au.api.TPResponse;

/**
 * Keeps the Firebase push token in the "pref_gcm_token" preference and registers it with the
 * server.
 */
public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {

    /**
     * Re-registers the stored token, if any. Any exception is logged and gives false, as does
     * having no token.
     */
    public static boolean registerPushToken(Context context) {
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            String pushToken = sp.getString("pref_gcm_token", null);
            if (pushToken != null) {
                return registerPushToken(pushToken);
            }
        } catch (Exception e) {
            Log.e(MyFirebaseInstanceIdService.class.getSimpleName(), "Unexpected exception", e);
        }
        return false;
    }

    @Override
    public void onTokenRefresh() {
        // If you need to handle the generation of a token, initially or
        // after a refresh this is where you should do that.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        // Persist the Token after deleting any old ones that might happen
        // to be in shared preferences, from a previous run.
        String message = "Refreshed token: " + refreshedToken;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String oldToken = sp.getString("pref_gcm_token", null);
        // The old token is deregistered before it is overwritten, so the server does not keep a
        // stale registration.
        if (oldToken != null) {
            deregisterPushToken(oldToken);
        }

        // write the refreshed token to shared preferences
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("pref_gcm_token", refreshedToken);
        // commit writes synchronously, so the token is stored before the network registration.
        editor.commit();

        // If you want to send messages to this application instance or
        // manage this apps subscriptions on the server side, send the
        // Instance ID token to your app server.
        registerPushToken(refreshedToken);
    }

    /**
     * Returns the server's boolean only on HTTP 200 with a result; otherwise false, including when
     * the client is not ready.
     */
    public static boolean registerPushToken(String token) {
        TPClient tpClient = TPClient.SINGLETON;
        if (!tpClient.ready()) return false;

        Type genericType = new TypeToken<Boolean>() {
        }.getType();
        try {
            String url = String.format("/rest/users/push/register/stages-android/%s", token);
            TPResponse<Boolean> response = tpClient.doGet(genericType, url);

            if (response.code == 200 && response.result != null) {
                return response.result;
            }
        } catch (Exception e) {
            Log.e(MyFirebaseInstanceIdService.class.getSimpleName(), String.format("Failed to register push token - %s", token), e);
        }
        return false;
    }

    private boolean deregisterPushToken(String token) {
        TPClient tpClient = TPClient.SINGLETON;
        if (!tpClient.ready()) return false;

        Type genericType = new TypeToken<Boolean>() {
        }.getType();
        try {
            String url = String.format("/rest/users/push/deregister/stages-android/%s", token);
            TPResponse<Boolean> response = tpClient.doGet(genericType, url);

            if (response.code == 200 && response.result != null) {
                return response.result;
            }
        } catch (Exception e) {
            Log.e(MyFirebaseInstanceIdService.class.getSimpleName(), String.format("Failed to deregister push token - %s", token), e);
        }
        return false;
    }
}
