/*
 * Starts the app from its launcher and checks four things: GlobalService exists, the web view
 * loaded the bundled index page, each bridge named in AppHost.BRIDGES reports ready, and the
 * splash view has faded to zero alpha.
 */
package com.drabetec.link

import com.drabetec.AppHost
import com.drabetec.link.services.GlobalService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherStartsServiceOpensPageRegistersBridgesAndFadesSplash() {
        val page = AppHost.start()

        assertNotNull(GlobalService.instance)
        assertEquals("file:///android_asset/www/index.html", shadowOf(page.webView).lastLoadedUrl)
        for (name in AppHost.BRIDGES) assertTrue(name, AppHost.bridge(page, name).ready)
        assertEquals(0f, page.splashView.alpha)
    }
}
