/*
 * Holds a user's head-unit setup profile, with Gson names mapping each enum constant to a
 * lower-case JSON string.
 */
package com.drabetec.dash2

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so a no-argument constructor also exists. Unset values are empty
 * strings, zeros, female gender, power user on, heart-rate and workout user off, and imperial
 * units.
 */
data class SetupData(val mac: String = "",
                     val name: String = "",
                     val serial: String = "",
                     val dob: Long = 0,
                     val weight: Float = 0f,
                     val gender: Gender = Gender.FEMALE,
                     val isPowerUser: Boolean = true,
                     val ftp: Int = 0,
                     val isHeartRateUser: Boolean = false,
                     val maxHeartRate: Int = 0,
                     val fthr: Int = 0,
                     val isWorkoutUser: Boolean = false,
                     val units: Units = Units.IMPERIAL,
                     val timestamp: Long = 0) {

    enum class Gender {
        @SerializedName("male") MALE,
        @SerializedName("female") FEMALE,
        @SerializedName("unspecified") UNSPECIFIED
    }
}
