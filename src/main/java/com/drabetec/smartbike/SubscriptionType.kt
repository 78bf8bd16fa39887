/*
 * Maps subscription kinds to integer codes. valueOf(Int) looks up a code and throws
 * IllegalArgumentException for an unknown one, such as 3.
 */
package com.drabetec.smartbike

/**
 * Represents a subscription notification subscription.
 */
enum class SubscriptionType(val value: Int) {

    POWER(0),
    GEARING(1),
    SENSOR_VERSIONS(2);

    companion object {
        private val map = values().associateBy(SubscriptionType::value)
        fun valueOf(value: Int) = map[value] ?: throw IllegalArgumentException("Bad value: $value")
    }

}
