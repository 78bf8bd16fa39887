/*
 * Launch screen that sets up app-wide singletons, starts and binds the global service, and moves
 * on to the hybrid page once the binding connects. Its onStart also handles the launching intent:
 * a sent GPX or octet-stream file is passed to SharedFileService, while a viewed http or https URI
 * is downloaded through DownloadManager into the shared file directory. The file name comes from
 * the URI's last path segment and must resolve inside that directory. mBinding records whether
 * bindService succeeded so onDestroy unbinds at most once.
 */
package com.drabetec.link.ui.hybrid

import android.app.Activity
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.text.TextUtils
import android.util.Log

import com.drabetec.link.api.UserManager
import com.drabetec.link.services.GlobalService
import com.drabetec.link.services.SharedFileService

import com.drabetec.utils.TAG
import java.io.File

import valderex.com.au.stages1.R
import valderex.com.au.utils.Config

class SplashPageActivity : Activity() {
    /**
     * True only after bindService returned true; reset once unbindService has run.
     */
    var mBinding = false

    val mServiceConnection: ServiceConnection = object : ServiceConnection {
        // Opening the hybrid page and finishing here leads to onDestroy, which unbinds; the
        // service keeps running because it was also started.
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // transition to next Activity page
            val intent = Intent(applicationContext, HybridPageActivity::class.java)
            startActivity(intent)
            finish()
        }

        override fun onServiceDisconnected(name: ComponentName) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash_page)

        // The config is built only when none exists yet, so later launches in the same process
        // reuse it.
        if (Config.SINGLETON == null) {
            Config.SINGLETON = Config(applicationContext)
        }
        UserManager.init(applicationContext)

        // Start the global service and bind to it
        val intent = Intent(this,
                GlobalService::class.java)
        // Starting the service before binding matters: bindService gets flags 0, without
        // BIND_AUTO_CREATE, so the binding alone would not create the service.
        startService(intent)
        mBinding = bindService(intent, mServiceConnection, 0)
    }

    override fun onDestroy() {
        if (mBinding) {
            unbindService(mServiceConnection)
            mBinding = false
        }
        super.onDestroy()
    }

    /**
     * Runs on every start, not just the first creation, and reads the intent that launched the
     * activity.
     */
    override fun onStart() {
        val intent = intent
        val action = intent.action
        val type = intent.type
        // The MIME type must match one of the two strings exactly; other sent types fall through
        // to the view handling below.
        if (Intent.ACTION_SEND == action && ("application/gpx+xml" == type || "application/octet-stream" == type)) {
            SharedFileService.enqueueWork(this, intent)
        } else {
            var uri: Uri? = null
            if (Intent.ACTION_VIEW == action) {
                if (intent.data != null) {
                    uri = intent.data
                }
            }
            if (uri != null) {
                String.format("Shared uri: %s", uri.toString())
                // For the one authority checked here, a fixed prefix and dash are put before the
                // last segment; otherwise the segment is used as is, and a missing segment becomes
                // an empty name that is skipped below.
                var name = if (uri.authority == "ridewithgps.com") {
                    "ridewithgps-" + uri.lastPathSegment
                } else {
                    uri.lastPathSegment
                }
                if (name == null) {
                    name = ""
                }
                if (!TextUtils.isEmpty(name) && isWithinSharedFileDirectory(name)) {

                    // Ensure clean up existing file, if possible
                    val file = File(
                            SharedFileService.getSharedFileDirectory(this),
                            name
                    )
                    // An existing file is removed so the download lands on a fresh path; a failed
                    // delete is only logged and the download still goes ahead.
                    if (file.exists() && !file.delete()) {
                        Log.w(
                                SharedFileService.TAG, String.format(
                                "Failed to delete shared file: %s", file.absolutePath
                        )
                        )
                    }

                    // Download according to the scheme
                    when {
                        // A null scheme does nothing, and schemes not starting with "http" match
                        // no branch, so only http and https URIs are downloaded.
                        uri.scheme == null -> {
                            // NOP
                        }
                        uri.scheme!!.startsWith("http") -> { // https and http
                            val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                            val request = DownloadManager.Request(uri)
                            request.setTitle(uri.toString())
                            request.setDescription(GlobalService.getInstance()?.getLanguageString(GlobalService.LanguageStringKey.downloading))
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                            // The download shows a notification while it runs but is kept out of
                            // the system downloads list.
                            request.setVisibleInDownloadsUi(false)
                            request.setDestinationUri(Uri.fromFile(file))
                            dm.enqueue(request)
                        }
                    }
                }
            } else {
                // Reached for any intent that is neither a matching send nor a view carrying data.
                Log.w(SharedFileService.TAG, "Failed to parse the shared data into a meaningful URI.")
            }
        }
        super.onStart()
    }

    /**
     * Resolves canonical paths, so ".." segments or symlinks that leave the directory are
     * rejected: "a.gpx" gives base/a.gpx and true, "../a.gpx" gives the parent path and false, and
     * "." gives the base itself, which lacks the trailing separator, so false. A resolution
     * IOException also yields false.
     */
    private fun isWithinSharedFileDirectory(name: String?): Boolean {
        if (name == null) {
            return false
        }
        return try {
            val base = File(SharedFileService.getSharedFileDirectory(this).toString()).canonicalFile
            val target = File(base, name).canonicalFile
            target.path.startsWith(base.path + File.separator)
        } catch (e: java.io.IOException) {
            Log.w(SharedFileService.TAG, String.format("Failed to resolve shared file: %s", name))
            false
        }
    }
}
