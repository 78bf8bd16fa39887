/*
 * Checks NativePersistence (PersistenceHandler): typed global settings, the page's key cache, and
 * ride uploads that wait on the mobile data setting. Settings are written through typed setters
 * and read back in arrays, where a missing or never-set key gives a default value. After sign-in,
 * ride files are dropped into an uploads folder, and each change to ALLOW_MOBILE_DATA_BOOL is
 * expected to get the new file to the cloud. Signing out through NativeAuth must clear the page
 * cache, including a cache written by a handler that was already closed.
 */
package com.drabetec.link

import com.drabetec.AppHost
import com.drabetec.link.ui.hybrid.platform.AuthPlatformHandler
import com.drabetec.link.ui.hybrid.platform.PersistenceHandler
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PersistenceTest {
    private val rig = LinkRig()
    private val persistence = rig.bridge("NativePersistence") as PersistenceHandler

    @After
    fun close() = rig.close()

    @Test
    fun settingsAndCacheAreKeptAndAChangeReschedulesTheSyncsThatWaitOnIt() {
        assertTrue(persistence.setGlobalSettingBool("AUDIBLE_STATUS_BOOL", true))
        assertTrue(persistence.setGlobalSettingInteger("AUDIBLE_SPLITS_INTEGER", 5))
        assertTrue(persistence.setGlobalSettingString("CHEER_SCREEN_BOOL", "true"))
        // The key already took a string value above, but an integer write to it is refused.
        assertFalse(persistence.setGlobalSettingInteger("CHEER_SCREEN_BOOL", 1))
        // USE_POCKET_MODE was never set, so it reads false.
        assertArrayEquals(booleanArrayOf(true, true, false),
                persistence.getGlobalSettingBoolForKeys(arrayOf("AUDIBLE_STATUS_BOOL", "CHEER_SCREEN_BOOL", "USE_POCKET_MODE")))
        // AUDIBLE_DIFFICULTY_INTEGER was never set and reads 0, while a key the app does not know
        // reads -1.
        assertArrayEquals(intArrayOf(5, 0, -1),
                persistence.getGlobalSettingIntegerForKeys(arrayOf("AUDIBLE_SPLITS_INTEGER", "AUDIBLE_DIFFICULTY_INTEGER", "NO_SUCH_KEY")))
        // String reads give bool and integer settings as text. ALLOW_MOBILE_DATA_BOOL reads "true"
        // even though this test has not set it yet.
        assertArrayEquals(arrayOf("true", "5", "true"),
                persistence.getGlobalSettingStringForKeys(arrayOf("AUDIBLE_STATUS_BOOL", "AUDIBLE_SPLITS_INTEGER", "ALLOW_MOBILE_DATA_BOOL")))
        assertTrue(persistence.setKey("page", "lastTab", "rides"))
        assertEquals("rides", persistence.getKey("page", "lastTab", "home"))
        // For a missing key, a null default comes back as null.
        assertNull(persistence.getKey("page", "noSuchKey", null))

        // rides the head unit left for upload wait for the rider to allow mobile data, as a bool or as a string
        assertTrue(rig.login())
        // Lets the work queued by sign-in finish before any ride file exists, so the upload below
        // follows from the setting change.
        rig.settle()
        // The upload folder sits in the app's files directory, named after the head unit's
        // address.
        val uploads = File(AppHost.filesDir(), "uploads/00:11:22:33:44:55").apply { mkdirs() }
        File(uploads, "ride1.fit").writeBytes(byteArrayOf(1, 2, 3))
        assertTrue(persistence.setGlobalSettingBool("ALLOW_MOBILE_DATA_BOOL", true))
        // singleOrNull stays null while zero or several rides have arrived, so this waits for
        // exactly one.
        AppHost.waitFor { rig.cloud.uploadedRides().singleOrNull() }.let { assertEquals("ride1.fit", it.name) }
        File(uploads, "ride2.fit").writeBytes(byteArrayOf(4, 5))
        // Writing the same key through the string setter also starts the upload. The second ride
        // is told apart by its bytes.
        assertTrue(persistence.setGlobalSettingString("ALLOW_MOBILE_DATA_BOOL", "true"))
        AppHost.waitFor { rig.cloud.uploadedRides().getOrNull(1) }.let { assertArrayEquals(byteArrayOf(4, 5), it.data) }
        assertTrue(persistence.getGlobalSettingBool("ALLOW_MOBILE_DATA_BOOL"))

        // signing out clears the page's cache
        assertTrue((rig.bridge("NativeAuth") as AuthPlatformHandler).logout())
        assertEquals("home", persistence.getKey("page", "lastTab", "home"))
    }

    @Test
    fun signingOutClearsThePageCacheThatAnEarlierPageWrote() {
        assertTrue(rig.login())
        assertNull(persistence.getKey("page", "lastTab", null))
        assertTrue(persistence.setKey("page", "lastTab", "rides"))
        // Closing the first handler leaves its cache written but no longer open.
        persistence.close()
        // the next page's handler has opened no cache yet, as after a restart
        val next = PersistenceHandler(rig.page, rig.page.webView)
        assertTrue((rig.bridge("NativeAuth") as AuthPlatformHandler).logout())
        // The new handler, on the same page and web view, finds the key gone and returns the
        // default.
        assertEquals("home", next.getKey("page", "lastTab", "home"))
        next.close()
    }
}
