/*
 * Application subclass that exposes itself statically and registers the SQLDroid JDBC driver with
 * DriverManager on startup.
 */
package com.drabetec.link

import android.app.Application

import java.sql.Driver
import java.sql.DriverManager

class Link : Application() {
    companion object {
        /**
         * This is assigned in onCreate; reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: Link
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        // register the SQLDroid JDBC driver
        try {
            // Any failure to load, instantiate or cast the driver is rethrown as a
            // RuntimeException, so startup fails.
            val driver = Class.forName("org.sqldroid.SQLDroidDriver").newInstance() as Driver
            DriverManager.registerDriver(driver)
        } catch (exception: Exception) {
            throw RuntimeException("Failed to register SQLDroidDriver", exception)
        }
    }
}
