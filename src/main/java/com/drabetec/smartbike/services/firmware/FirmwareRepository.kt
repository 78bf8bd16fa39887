/*
 * Fetches firmware version lists through the API and returns them as alpha and release lists, each
 * sorted newest first. When the call yields null, both lists come back empty. Power meter entries
 * arrive in a raw form and become Version objects with a download URL built from config.
 */
package com.drabetec.smartbike.services.firmware

import com.drabetec.utils.getVersion
import valderex.com.au.utils.Config

class FirmwareRepository(private val apiInterface: FirmwareApiInterface) : BaseRepository() {
  suspend fun getPowerMeterVersions(): Versions {
    val rawVersions =
        safeApiCall({ apiInterface.getPowerMeterVersions().await() }, "Error getting versions")
    return if (rawVersions != null) {
      val alphaVersions = mutableListOf<Version>()
      val releaseVersions = mutableListOf<Version>()
      rawVersions.forEach {
        val semantic = getVersion(it.firmware_version)
        val versionName = it.firmware_version
        // Packs major.minor.patch into one integer so versions can be ordered
        val versionCode = semantic.major * 1000000 + semantic.minor * 10000 + semantic.patch
        // The base URL comes from the config key, or the built-in default, and is joined with "/"
        // and the entry's file name.
        val url = Config.SINGLETON.get(String::class.java, "powermeter_firmware_url", "https://firmware.example/powermeter/firmware") + "/${it.full_file}"
        val changeLog = ""
        val hardwareVersions = emptyList<String>()
        val version =
            Version(
                version = versionName,
                date = "",
                versionCode = versionCode,
                url = url,
                comment = changeLog,
                md5 = "",
                product = "",
                models = hardwareVersions)

        // An entry flagged both ways lands in both lists, and an entry with neither flag is
        // dropped.
        if (it.firmware_beta_version) alphaVersions.add(version)
        if (it.firmware_current_version) releaseVersions.add(version)
      }
      Versions(
          alphaVersions.sortedByDescending { it.versionCode },
          releaseVersions.sortedByDescending { it.versionCode })
    } else {
      Versions(emptyList(), emptyList())
    }
  }

  suspend fun getVersions(): Versions {
    val versions = safeApiCall({ apiInterface.getVersions().await() }, "Error getting versions")
    return if (versions != null) {
      Versions(
          versions.alphas.sortedByDescending { it.versionCode },
          versions.releases.sortedByDescending { it.versionCode })
    } else {
      Versions(emptyList(), emptyList())
    }
  }
}
