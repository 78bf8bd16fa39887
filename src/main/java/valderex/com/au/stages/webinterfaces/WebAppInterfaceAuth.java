/*
 * Gives page script login, logout, refresh and a read of the current auth settings, and, as a
 * UserManager listener, pushes login events back into the page. The constructor registers the
 * instance with UserManager and close removes it from the listeners collection. Settings are sent
 * to the page as a map of server, token and auth data built by asAuthSettingsJson.
 */
package valderex.com.au.stages.webinterfaces;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.Closeable;
import java.util.HashMap;
import java.util.Map;

import net.valderex.services.users.VUser;

import valderex.com.au.api.IUserLoginListener;
import valderex.com.au.api.TPClient;
import valderex.com.au.api.UserManager;
import valderex.com.au.utils.GsonManager;

public class WebAppInterfaceAuth extends WebAppInterface implements IUserLoginListener, Closeable {

    public WebAppInterfaceAuth(Context activity, WebView webView) {
        super(activity, webView, WebAppInterfaceAuth.class.getSimpleName());
        UserManager.SINGLETON.add(this);
    }

    /**
     * Leaves out the token and authData keys when they are null, so the page must test for the
     * keys; server is always put.
     */
    public final Map<String,Object> asAuthSettingsJson(String server, String token, Map<String,Object> authData) {
        Map<String,Object> json = new HashMap<String,Object>();
        json.put("server", server);

        if(token != null){
            json.put("token", token);
        }
        if(authData != null){
            json.put("authData", authData);
        }

        return json;
    }

    @Override
    public void close() {
        UserManager.SINGLETON.listeners.remove(this);
    }

    @JavascriptInterface
    public String getAuthSettingsAsJson() {
        // Reads the live state from the shared client and UserManager on each call and returns it
        // to the script synchronously as a JSON string.
        return GsonManager.SINGLETON.toJson(asAuthSettingsJson(TPClient.SINGLETON.getServer(), TPClient.SINGLETON.token, UserManager.SINGLETON.mAuthDataMap));
    }

    @JavascriptInterface
    public boolean login(String username, String password, String server) {
        String.format("Login requested. username=%s, server=%s", username, server);
        // The boolean goes straight back to the calling script; the listener methods below push
        // login outcomes to the page separately.
        return UserManager.SINGLETON.login(username, password, server);
    }

    @JavascriptInterface
    public boolean logout() {
        return UserManager.SINGLETON.logout();
    }

    @Override
    public void onLogin(String server, String token, VUser user, String password, Map<String, Object> authData) {
        String.format("onLogin %s %s: %s", server, user, authData);
        // Built with the same helper as getAuthSettingsAsJson, so the page receives the same
        // shape.
        callUISide("onLogin", asAuthSettingsJson(server, token, authData));
    }

    @Override
    public void onLoginError(int code, String message) {
        String.format("onLoginError code=%d, message=%s", code, (message == null)?"":message);

        // Sent as a JSON object, e.g. {"code":401,"message":"x"} for code 401 and message x.
        HashMap<String, Object> json = new HashMap<String,Object>();
        json.put("code", code);
        json.put("message", message);
        callUISide("onLoginError", json);
    }

    @Override
    public void onLogout() {
        callUISide("onLogout", "");
    }

    @Override
    public void onRefresh(VUser user, String token, Map<String, Object> authData) {
        String.format("onRefresh email=%s", user.getEmail());
        // Uses the client's current token rather than the token argument.
        callUISide("onRefresh", asAuthSettingsJson(TPClient.SINGLETON.getServer(), TPClient.SINGLETON.token, authData));
    }

    @JavascriptInterface
    public boolean refresh() {
        return UserManager.SINGLETON.refresh();
    }
}
