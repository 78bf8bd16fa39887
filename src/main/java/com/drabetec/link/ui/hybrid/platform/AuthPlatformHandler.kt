/*
 * Bridges authentication between a WebView page and UserManager. The page calls the
 * JavaScript-exposed methods to log in, log out, refresh and read the current auth settings, and
 * UserManager's listener callbacks push results back through callUISide. Construction registers
 * the handler with UserManager and close() removes it, so each instance keeps getting callbacks
 * until it is closed. Payloads share one map shape built by asAuthSettingsJson, which
 * getAuthSettingsAsJson also returns as JSON text.
 */
package com.drabetec.link.ui.hybrid.platform

import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.drabetec.link.api.UserManager

import com.drabetec.utils.TAG
import java.io.Closeable

import net.valderex.services.users.VUser

import valderex.com.au.api.IUserLoginListener
import valderex.com.au.api.TPClient
import valderex.com.au.utils.GsonManager

class AuthPlatformHandler(context: Context, webview: WebView)
    : PlatformHandler(context, webview), IUserLoginListener, Closeable {

    init {
        // Registration happens in the constructor; if UserManager.get() returns null the !! throws
        // and the handler is not built.
        UserManager.get()!!.add(this)
    }

    @JavascriptInterface
    fun getAuthSettingsAsJson(): String {
        return GsonManager.SINGLETON.toJson(
                asAuthSettingsJson(TPClient.SINGLETON.server,
                        TPClient.SINGLETON.token, UserManager.get()!!.mAuthDataMap))
    }

    /**
     * "server" is always present, even when null, while "token" and "authData" are added only when
     * non-null; e.g. server "s" with a null token and map gives {"server": "s"}.
     */
    fun asAuthSettingsJson(
            server: String?,
            token: String?,
            authDataMap: Map<String, Any?>?): Map<String, Any?> {
        val map = HashMap<String, Any?>()
        map["server"] = server
        if (token != null) {
            map["token"] = token
        }
        if (authDataMap != null) {
            map["authData"] = authDataMap
        }
        return map
    }

    @JavascriptInterface
    fun login(username: String?, password: String?, server: String?): Boolean {
        val tag = TAG

        String.format("Login requested. username=%s, server=%s", username, server)
        // The page gets UserManager's boolean result unchanged.
        return UserManager.get()!!.login(username, password, server)
    }

    @JavascriptInterface
    fun logout(): Boolean {
        val tag = TAG
        return UserManager.get()!!.logout()
    }

    override fun onLogin(server: String, token: String, user: VUser, domain: String?, authDataMap: Map<String, Any>) {
        val tag = TAG

        String.format("onLogin %s %s: %s", server, user, authDataMap)

        callUISide("onLogin", asAuthSettingsJson(
                server, token, authDataMap))
    }

    override fun onLoginError(code: Int, message: String) {
        val tag = TAG
        val map =
                HashMap<String, Any?>()
        map["code"] = code
        map["message"] = message
        // The page receives the numeric code and message as a two-key map.
        callUISide("onLoginError", map)
    }

    override fun onLogout() {
        val tag = TAG
        // Logout carries no data, so an empty string is sent.
        callUISide("onLogout", "")
    }

    override fun onRefresh(user: VUser, domain: String?, authDataMap: Map<String, Any>) {
        val tag = TAG
        String.format("onRefresh email=%s", user.email)

        // The refresh callback supplies no server or token, so both are read from TPClient to keep
        // the same payload shape as onLogin.
        callUISide("onRefresh", asAuthSettingsJson(
                TPClient.SINGLETON.server,
                TPClient.SINGLETON.token, authDataMap))
    }

    @JavascriptInterface
    fun refresh(): Boolean {
        val tag = TAG
        return UserManager.get()!!.refresh()
    }

    override fun close() {
        // Pairs with the registration in init; without it UserManager keeps calling into a handler
        // whose page may be gone.
        UserManager.get()!!.remove(this)
    }
}
