/*
 * Keeps the signed-in user's session: the constructor restores the stored auth map and user from
 * Config, then starts a background refresh. login posts the credentials and stores the token. It
 * then fetches the user and domain, saves the result and tells every registered listener. logout
 * clears the session, the token, known devices and unsynced workout and ride files. Methods that
 * change the session take the shared lock; Java monitors are reentrant, so nested calls such as
 * login into logout, or refresh into refreshUser into refreshDomain, run on one thread without
 * blocking.
 */
package valderex.com.au.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.drabetec.utils.Utils;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.valderex.services.users.VUser;

import valderex.com.au.devices.DeviceManager;
import valderex.com.au.services.GlobalService;
import valderex.com.au.services.MyFirebaseInstanceIdService;
import valderex.com.au.services.tasks.workers.cloud.SyncRideFilesCloudWorker;
import valderex.com.au.services.tasks.workers.v1.SyncWorkoutFilesCloudV1Worker;
import valderex.com.au.services.tasks.workers.v2.SyncWorkoutFilesCloudV2Worker;
import valderex.com.au.stages.HybridPageActivity;
import valderex.com.au.stages.webinterfaces.UIMessage;
import valderex.com.au.utils.Config;
import valderex.com.au.utils.GsonManager;

public class UserManager {

    /**
     * Assigned outside this class; the three-argument login calls SINGLETON.logout(), so it must
     * be set before that method is used.
     */
    public static UserManager SINGLETON;

    /**
     * Monitor held by every method that changes mUser, mAuthDataMap, mDomain, the token or the
     * persisted user; onUnauthorised and the broadcasts do not take it.
     */
    public final Object lock = new Object();

    /**
     * A concurrent queue lets broadcasts iterate while other threads add listeners; its iterator
     * is weakly consistent, so there is no ConcurrentModificationException.
     */
    public final Queue<IUserLoginListener> listeners = new ConcurrentLinkedQueue<>();

    public final Context context;

    /**
     * Volatile so that readers outside the lock, such as onUnauthorised, see the latest value;
     * null means no signed-in user.
     */
    public volatile VUser mUser;
    /**
     * Authentication data returned by the server, passed to {@link IUserLoginListener#onLogin(String, String, VUser, String, Map)}
     * */
    public volatile Map<String, Object> mAuthDataMap;
    /**
     * Passed to {@link IUserLoginListener#onLogin(String, String, VUser, String, Map)}
     * */
    public volatile String mDomain;

    /**
     * Reads the stored user (json) from config, and refreshes the session in a background thread.
     * */
    public UserManager(final Context context) {
        this.context = context;

        // Null when nobody has logged in, or after logout cleared the key.
        String fileJson = Config.SINGLETON.get(String.class, "user_json", null);

        // Gson returns null for a null json string, which leads to the signed-out branch below.
        mAuthDataMap = GsonManager.SINGLETON.fromJson(fileJson, Map.class);
        if (null == mAuthDataMap)
        {
            mUser = null;
            mDomain = null;
        }
        else
        {
            JsonElement jsonElement;

            // The "user" entry comes back as a generic map, so it is turned back into a JSON tree
            // and then bound to VUser.
            jsonElement = GsonManager.SINGLETON.toJsonTree(mAuthDataMap.get("user"));
            mUser = GsonManager.SINGLETON.fromJson(jsonElement, VUser.class);
            mDomain = Config.SINGLETON.get(String.class, "user_domain", null);
        }

        // refresh performs a network request, so it must not run on the constructor's thread; a
        // daemon thread does not keep the process alive. Because refresh takes the lock, a login
        // started straight away waits for it.
        Thread t = new Thread() {
            @Override
            public void run() {
                refresh();
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /**
     * Adds a {@link IUserLoginListener}
     * @return Returns true if the element was added, otherwise false
     * */
    public boolean add(final IUserLoginListener listener) {
        // Duplicates are found through equals, so the same listener is not notified twice for one
        // event.
        if (listeners.contains(listener)) {
            return false;
        }
        return listeners.add(listener);
    }

    /**
     * Notifies the {@link IUserLoginListener} of a 'login' event;
     * @param url The server
     * @param key The session token
     * */
    public void broadcastLogin(String url, String key, VUser user, String domain, Map<String, Object> authData) {
        // Each listener's exception is logged and the loop goes on, so one failing listener does
        // not stop the others from hearing the event.
        for (final IUserLoginListener listener : listeners) {
            try {
                listener.onLogin(url, key, user, domain, authData);
            } catch (Exception e) {
                Log.e("UserManager", "Unexpected exception in onLogin broadcast", e);
            }
        }
    }

    public void broadcastLoginError(int code, String error) {
        for (final IUserLoginListener listener : listeners) {
            try {
                listener.onLoginError(code, error);
            } catch (Exception e) {
                Log.e("UserManager", "Unexpected exception in onLoginError broadcast", e);
            }
        }
    }

    public final void broadcastLogout() {
        for (final IUserLoginListener listener : listeners) {
            try {
                listener.onLogout();
            } catch (Exception e) {
                Log.e("UserManager", "Unexpected exception in onLogout broadcast", e);
            }
        }
    }

    public final void broadcastRefresh(VUser user, String domain, Map<String, Object> authData) {
        for (final IUserLoginListener listener : listeners) {
            try {
                listener.onRefresh(user, domain, authData);
            } catch (Exception e) {
                Log.e("UserManager", "Unexpected exception in onRefresh broadcast", e);
            }
        }
    }

    /**
     * Authenticates the user against TP
     * @param username In practice, this is email
     * @param password In practice, this is login password
     * @return Returns true if the authentication is successful, otherwise false
     * */
    public boolean login(final String username, final String password) {
        Log.i("UserManager", String.format("login. username=%s, server=%s", username, TPClient.SINGLETON.getServer()));

        synchronized (lock) {

            // Ends any previous session first, so listeners receive onLogout even when this login
            // then fails.
            logout();

            try {
                // A TypeToken keeps the generic Map type for Gson's deserialisation, which a plain
                // Map.class cannot express.
                final Type type = new TypeToken<Map<String, Object>>(){}.getType();

                Map<String,Object> msgMap = new HashMap<String, Object>();
                msgMap.put("username", username);
                msgMap.put("password", password);
                msgMap.put("token", true);
                msgMap.put("clientId", "YOUR_CLIENT_ID");
                msgMap.put("clientSecret", "YOUR_CLIENT_SECRET");

                final TPResponse response = TPClient.SINGLETON.doPost(type, msgMap, "/rest/auth/login");

                // Needs both a 200 status and a body; a 200 with an empty result is reported as a
                // login error.
                if (response.code == 200 && response.result != null) {
                    // The new token is set before refreshUser, whose /rest/users/me request
                    // follows.
                    TPClient.SINGLETON.setToken((String)((Map<String,Object>)response.result).get("token"));

                    mAuthDataMap = (Map<String, Object>)response.result;

                    if (null == mAuthDataMap) {
                        mUser = null;
                        mDomain = null;
                    }
                    else
                    {
                        // Rebuilds mUser, merges the server's user fields into mAuthDataMap and
                        // updates mDomain; its return value is ignored, and success is judged from
                        // mUser below.
                        refreshUser();
                    }

                    // Saved so the constructor can restore the session on the next start.
                    String fileJson = GsonManager.SINGLETON.toJson(mAuthDataMap);
                    Config.SINGLETON.set("user_json", fileJson);
                    Config.SINGLETON.set("user_domain", mDomain);

                    // Fire up the notification service
                    MyFirebaseInstanceIdService.registerPushToken(context);

                    broadcastLogin(TPClient.SINGLETON.getServer(), TPClient.SINGLETON.token, mUser, mDomain, mAuthDataMap);
                    // Listeners have already received onLogin at this point, yet the method can
                    // still return false if no VUser could be built.
                    return mUser != null;
                }
                else {
                    Log.e("UserManager", String.format("login.POST failed. code=%d, error=%s", response.code, response.error));
                    broadcastLoginError(response.code, response.error);
                    return false;
                }

            } catch (final Exception e) {
                Log.e("UserManager", "Login failed", e);
                // Code 0 marks a local exception, so listeners can tell it apart from an HTTP
                // status.
                broadcastLoginError(0, e.getMessage());
                return false;
            }

        }
    }

    /**
     * Destroys the TP http sesssion, and prunes any cached file
     * @return Returns true if the logout request succeeded, otherwise false
     * */
    public boolean logout() {

        synchronized (lock) {

            try {

                // If the server request throws, the method returns false, but the finally block
                // still runs first, so the local session is cleared in both cases.
                TPClient.SINGLETON.doGet(Void.class, "/rest/auth/logout");

            } catch (Exception e) {
                Log.e("UserManager", "logout failed", e);
                return false;
            } finally {
                // Clean up.

                DeviceManager.SINGLETON.forgetAllDevices();
                mUser = null;
                mAuthDataMap = null;

                TPClient.SINGLETON.setToken(null);

                TPClient2.SINGLETON.close();

                // Removing the saved map makes the next construction start signed out.
                Config.SINGLETON.set("user_json", null);

                // Delete any files that have yet to sync.
                // Workout and Rides
                Utils.delete(SyncRideFilesCloudWorker.getPendingFileDir(context));
                Utils.delete(SyncWorkoutFilesCloudV1Worker.getCachedWorkoutsDir(context));
                Utils.delete(SyncWorkoutFilesCloudV2Worker.getCachedWorkoutsDir(context));

                // Sent after the state is cleared, so listeners see a null user.
                broadcastLogout();
                GlobalService.getInstance().resetNotification();

            }
            return true;
        }
    }

    /**
     * Not synchronised; the mUser check acts as the guard, because once logout has run mUser is
     * null and later calls do nothing.
     */
    public void onUnauthorised() {

        if (null != mUser) { // Prevents multiple alert dialogues
            Activity activity = GlobalService.getInstance().getForegroundActivity();

            // The message is shown only when the foreground activity is a HybridPageActivity;
            // logout happens in every case.
            if (activity instanceof HybridPageActivity) {
                ((HybridPageActivity) activity).displayMessage(UIMessage.unauthorised);
            }

            logout();
        }

    }

    /**
     * Refreshes the user object from the current session
     * */
    public boolean refresh() {

        synchronized (lock) {

            final Type type = new TypeToken<Map<String,Object>>(){}.getType();

            try {
                // Sends no request and returns false when the client reports it is not ready.
                if (!TPClient.SINGLETON.ready()) {
                    return false;
                }

                // The reply has the same shape as the login result, including the "user" entry
                // that refreshUser merges into.
                TPResponse response = TPClient.SINGLETON.doGet(type, "/rest/auth/whoami");

                if (response.code == 200) {
                    mAuthDataMap = (Map<String,Object>)response.result;

                    if (null == mAuthDataMap) {
                        mUser = null;
                        mDomain = null;
                    }
                    else
                    {
                        refreshUser();
                    }

                    String fileJson = GsonManager.SINGLETON.toJson(mAuthDataMap);
                    Config.SINGLETON.set("user_json", fileJson);
                    Config.SINGLETON.set("user_domain", mDomain);


                    // If refreshUser fails, mUser can be null here, so the user details are only
                    // logged when it is set.
                    if (null != mUser) {
                        Log.i("UserManager", String.format("Session is still active. userId=%d, email=%s", mUser.getId(), mUser.getEmail()));
                    }

                    broadcastRefresh(mUser, mDomain, mAuthDataMap);
                    return true;
                }
                else if (response.code == -4 || response.code == -3)
                {
                    Log.i("UserManager", "LOGGING YOU OUT!! " + response.code);
                    logout();
                }
            }
            catch (IOException e)
            {
                // Only IOException is caught; other exceptions reach the caller, such as the
                // constructor's thread.
                Log.e("UserManager", "Error refreshing user", e);
            }

            return false;
        }
    }

    /**
     * Fetches the domain string; a non-200 reply leaves mDomain unchanged, while a null body
     * clears it and returns false.
     */
    public final boolean refreshDomain() {

        synchronized (lock) {

            final Type type = new TypeToken<String>() {
            }.getType();

            try {
                if (!TPClient.SINGLETON.ready()) {
                    return false;
                }

                TPResponse response = TPClient.SINGLETON.doGet(type, "/rest/utils/domain");
                if (response.code != 200) {
                    return false;
                }

                String domain = (String) response.result;

                if (null == domain) {
                    mDomain = null;
                    return false;
                } else {
                    mDomain = domain;
                    return true;
                }

            } catch (IOException e) {
                Log.e("UserManager", "Error refreshing domain", e);
                return false;
            }
        }
    }

    /**
     * Fetches /rest/users/me, rebuilds mUser, and copies each returned field over mAuthDataMap's
     * "user" map. Fields found only in the login data are kept, and server values win. For
     * example, {id:5,email:a} merged with {email:b,name:c} gives {id:5,email:b,name:c}. Then
     * refreshDomain runs, and its result is returned.
     */
    public final boolean refreshUser() {

        synchronized (lock) {

            final Type type = new TypeToken<Map<String,Object>>(){}.getType();

            try {
                if (!TPClient.SINGLETON.ready()) {
                    return false;
                }

                TPResponse response = TPClient.SINGLETON.doGet(type, "/rest/users/me");
                if (response.code != 200) {
                    return false;
                }

                Map<String,Object> userMap = (Map<String, Object>)response.result;

                // A null body clears user and domain, yet refreshDomain still runs below and may
                // set the domain again.
                if (null == userMap) {
                    mUser = null;
                    mDomain = null;
                } else {
                    JsonElement jsonElement = GsonManager.SINGLETON.toJsonTree(userMap);
                    mUser = GsonManager.SINGLETON.fromJson(jsonElement, VUser.class);

                    // Insert missing fields into user authdata hashmap
                    Map<String,Object> currentUserMap = (Map<String,Object>)mAuthDataMap.get("user");
                    for(Map.Entry<String,Object> nextVal: userMap.entrySet()) {
                        currentUserMap.put(nextVal.getKey(), nextVal.getValue());
                    }
                    mAuthDataMap.put("user", currentUserMap);
                }

                return refreshDomain();

            } catch (IOException e) {
                Log.e("UserManager", "Error refreshing user", e);
                return false;
            }
        }
    }

    /**
     * Switches to the given server, then authenticates the user
     * @param username In practice, this is email
     * @param password In practice, this is login password
     * @param server The target server
     * @return Returns true if the authentication was successful, otherwise false
     * */
    public boolean login(final String username, final String password, final String server) {
        synchronized (lock) {

            logout(); // redundant

            final TPClient client = TPClient.SINGLETON;

            // The previous host is kept so that a change of server can be detected.
            String prev = client.server;

            // A null or blank server falls back to the default host.
            client.server = (null == server || server.trim().length() == 0) ? "api.server.example" : server;

            // Only a change is persisted; the logout that follows goes to the new server, because
            // client.server has already been replaced.
            if (!prev.equals(client.server)) {
                Config.SINGLETON.set("server", client.server);
                SINGLETON.logout();
            }

            // The lock is reentrant, so the two-argument login takes it again on this same thread.
            return login(username, password);
        }
    }
}
