/*
 * Covers sign-in through the page's NativeAuth bridge, the way TPResponse maps cloud answers to
 * codes and errors, and typed storage in Config. LinkRig supplies the cloud, the bridge handlers
 * and the page callbacks, recorded by name and read through rig.calls as JSON with Gson. Each test
 * gets a fresh rig, closed after it.
 */
package com.drabetec.link

import com.drabetec.AppHost
import com.drabetec.link.api.UserManager
import com.drabetec.link.ui.hybrid.platform.AuthPlatformHandler
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import valderex.com.au.api.TPClient
import valderex.com.au.api.TPResponse
import valderex.com.au.utils.Config
import java.io.ByteArrayInputStream
import java.net.UnknownHostException

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    private val rig = LinkRig()
    private val auth = rig.bridge("NativeAuth") as AuthPlatformHandler

    @After
    fun close() = rig.close()

    @Test
    fun loginRefreshSettingsLogoutAndClose() {
        // The sign-in is proven by the token the cloud then holds as a session.
        assertTrue(auth.login(LinkRig.EMAIL, LinkRig.PASSWORD, rig.cloud.baseHost))
        // onLogin carries the server, the user's auth data and a token.
        val login = AppHost.waitFor { rig.calls("onLogin").firstOrNull() }.let { JsonParser.parseString(it).asJsonObject }
        assertEquals(rig.cloud.baseHost, login["server"].asString)
        assertEquals("Ann", login["authData"].asJsonObject["user"].asJsonObject["firstname"].asString)
        val token = login["token"].asString
        assertTrue(rig.cloud.hasSession(token))

        // A refresh keeps the same token, and the settings JSON the page can read back holds that
        // token and the user's email.
        assertTrue(auth.refresh())
        AppHost.waitFor { rig.calls("onRefresh").firstOrNull() }
        val settings = JsonParser.parseString(auth.getAuthSettingsAsJson()).asJsonObject
        assertEquals(token, settings["token"].asString)
        assertEquals(LinkRig.EMAIL, settings["authData"].asJsonObject["user"].asJsonObject["email"].asString)

        // Logout ends the cloud session and clears the user in UserManager.
        assertTrue(auth.logout())
        AppHost.waitFor { rig.calls("onLogout").firstOrNull() }
        assertFalse(rig.cloud.hasSession(token))
        assertNull(UserManager.get()!!.user)

        // a closed bridge hears no more sign-ins
        auth.close()
        // login still returns true after close, but once idle has run any queued work, the page
        // has still heard only the first onLogin.
        assertTrue(auth.login(LinkRig.EMAIL, LinkRig.PASSWORD, rig.cloud.baseHost))
        AppHost.idle()
        assertEquals(1, rig.calls("onLogin").size)
    }

    @Test
    fun wrongPasswordIsReportedToThePage() {
        // A wrong password makes login return false and reports 401 with the cloud's message
        // through onLoginError, never onLogin.
        assertFalse(rig.login("wrong"))
        val error = AppHost.waitFor { rig.calls("onLoginError").firstOrNull() }.let { JsonParser.parseString(it).asJsonObject }
        assertEquals(401, error["code"].asInt)
        assertEquals("Invalid username or password", error["message"].asString)
        assertTrue(rig.calls("onLogin").isEmpty())
    }

    @Test
    fun responsesMapCloudErrorsAndEndTheSessionWhereLoginIsNeeded() {
        // Builds a response from a status code and a body stream, parsed as a Map.
        fun response(code: Int, body: String) = TPResponse<Map<*, *>>(Map::class.java, code, ByteArrayInputStream(body.toByteArray()))
        // Two answers that both map to a failed login: a JSON message sent as 401 and a plain-text
        // denial sent as 404, the status chosen by whether the body starts with a brace.
        for (body in listOf("{\"message\":\"Please login to access this resource\"}", "You do not have sufficient privileges")) {
            // A new sign-in each round, since each such response ends the session.
            assertTrue(rig.login())
            val response = response(if (body.startsWith("{")) 401 else 404, body)
            // Both give code -3 with the login-failed text, and both reset the user and the
            // client.
            assertEquals(-3 to "Login failed - please logout and log back in", response.code to response.error)
            assertNull(UserManager.get()!!.user)
            assertFalse(TPClient.SINGLETON.ready())
        }
        // A JSON not-found message under 404 maps to -4, while a plain Not found keeps 404 and its
        // text as the error.
        assertEquals(-4, response(404, "{\"message\":\"The record you have requested does not exist\"}").code)
        assertEquals(404 to "Not found", response(404, "Not found").let { it.code to it.error })
        // A 200 body becomes the result, with numbers as doubles as Gson gives them for untyped
        // maps; a broken body gives the deserialize error.
        assertEquals(mapOf("a" to 1.0), response(200, "{\"a\":1}").result)
        assertEquals("Unable to deserialize response", response(200, "[1").error)
        // Exceptions map too: an unknown host to -2, an IllegalStateException to -3.
        assertEquals(-2, TPResponse<Any>(UnknownHostException("backend.example")).code)
        assertEquals(-3, TPResponse<Any>(IllegalStateException("closed")).code)
    }

    @Test
    fun configKeepsTypedValuesAndDropsWhatNoLongerParses() {
        val config = Config.SINGLETON
        // A list of longs read back through a TypeToken keeps its element type.
        config.set("ids", listOf(3L, 5L))
        assertEquals(listOf(3L, 5L), config.get<List<Long>>(object : TypeToken<List<Long>>() {}.type, "ids", null))
        // Once null is set, get returns the default it is given.
        config.set("ids", null)
        assertEquals(emptyList<Long>(), config.get(object : TypeToken<List<Long>>() {}.type, "ids", emptyList<Long>()))
        // A raw string written straight into the preferences cannot be read as an Int, so get
        // returns the default 7 and deletes the key.
        config.prefs.edit().putString("count", "not a number").commit()
        assertEquals(7, config.get(Int::class.java, "count", 7))
        assertFalse(config.prefs.contains("count"))
    }
}
