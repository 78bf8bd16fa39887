package com.drabetec.link

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * Takes org.apache.http from the app's httpclient, not from the legacy copy that android-all carries. The class
 * named as well makes this configuration differ from the default one, so Robolectric gives it its own sandbox.
 */
class HttpRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    /**
     * Built from the default configuration, so everything else is instrumented as usual; only the
     * Apache HTTP classes come from the test class path.
     */
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
            InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("org.apache.http.").doNotAcquireClass("org.apache.http.client.HttpClient").build()
}
