/*
 * Sends NativeHttp (an HttpProxyPlatformHandler) request JSON as the page would, then reads each
 * answer from the scripts the app runs on the page. request points the url at the rig's cloud host
 * and carries a bearer token and the names of the completion and error callbacks. answer waits for
 * the first call of a callback with the request id and unescapes its second argument. The test
 * runs under HttpRunner, so org.apache.http is taken from the app's httpclient.
 */
package com.drabetec.link

import com.drabetec.AppHost
import com.drabetec.link.api.UserManager
import com.drabetec.link.ui.hybrid.platform.HttpProxyPlatformHandler
import com.drabetec.link.ui.hybrid.platform.UiMessage
import com.google.gson.JsonParser
import net.valderex.services.users.routes.VUserRoute
import org.apache.commons.lang3.StringEscapeUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import valderex.com.au.api.TPClient
import valderex.com.au.utils.GsonManager

@RunWith(HttpRunner::class)
class HttpTest {
    private val rig = LinkRig()
    private val http = rig.bridge("NativeHttp") as HttpProxyPlatformHandler

    @After
    fun close() = rig.close()

    /**
     * data stays null for a GET. The two callback names set here are the ones answer looks for.
     */
    private fun request(type: String, id: String, path: String, token: String, data: String? = null) = GsonManager.SINGLETON.toJson(mapOf(
            "type" to type, "url" to "http://${rig.cloud.baseHost}$path", "data" to data, "requestID" to id,
            "headers" to mapOf("Authorization" to "Bearer $token", "Content-Type" to "application/json"),
            "completionCallback" to "httpDone", "errorCallback" to "httpFailed"))

    /** The answer the page's callback [function] got for request [id], as the page's script reads it. */
    private fun answer(function: String, id: String) = AppHost.waitFor {
        // The scripts have the form function('id','body'). For httpDone and r1, the start index is
        // 8 + 2 + 5 = 15, which skips httpDone('r1','; subtracting 2 from the length drops the
        // closing quote and bracket.
        AppHost.scripts.firstOrNull { it.startsWith("$function('$id',") }
                ?.let { StringEscapeUtils.unescapeEcmaScript(it.substring(function.length + id.length + 5, it.length - 2)) }
    }

    @Test
    fun getAndPostReachTheCloudAndAnUnauthorisedAnswerSignsOut() {
        assertTrue(rig.login())
        val token = TPClient.SINGLETON.token
        // The route belongs to the signed-in rider and has mask 1, so the search on mask 1 below
        // finds it by name.
        rig.cloud.addRoute(rig.rider.id!!, VUserRoute().apply { id = 7; name = "Hill loop"; mask = 1 }, "fit", byteArrayOf(1))

        http.get(request("get", "r1", "/rest/users/me", token))
        // the answer holds the body as a JSON string
        val me = JsonParser.parseString(JsonParser.parseString(answer("httpDone", "r1")).asString)
        assertEquals("Ann", me.asJsonObject["firstname"].asString)

        http.post(request("post", "r2", "/rest/users/route/search/0/50", token, "{\"route\":{\"mask\":1}}"))
        assertTrue(answer("httpDone", "r2").contains("Hill loop"))

        // The token "stale" does not match the one the cloud issued at sign-in, so the cloud
        // answers 401 and the error callback fires.
        http.get(request("get", "r3", "/rest/users/me", "stale"))
        assertTrue(answer("httpFailed", "r3").startsWith("401: "))
        // Waiting for onLogout first means the message and user checks run only after the app has
        // handled the unauthorised answer.
        AppHost.waitFor { rig.calls("onLogout").firstOrNull() }
        assertEquals(listOf(UiMessage.unauthorised.id), rig.calls("displayMessage"))
        assertNull(UserManager.get()!!.user)
    }
}
