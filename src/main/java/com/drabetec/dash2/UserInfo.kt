/*
 * Represents a user as a domain and numeric id joined by an underscore. Equality and hashing use
 * only that composite string.
 */
package com.drabetec.dash2

import java.util.Objects

class UserInfo {
    val domain: String
    val id: Long
    val compositeUserId: String

    /**
     * "0" is special-cased to an empty domain and id 0. This skips the length and underscore
     * checks, which it would fail.
     */
    constructor(compositeId: String) {
        if (compositeId == "0") {
            domain = ""
            id = 0
            compositeUserId = "0"
        } else {
            if (compositeId.length < 3) {
                throw IllegalArgumentException("Composite ID not long enough $compositeId")
            }
            this.compositeUserId = compositeId
            if (!compositeId.contains("_")) {
                throw IllegalArgumentException(String.format("Composite ID does not have expected '%s': %s", '_', compositeId))
            }
            // Only the first two pieces are used: "ab_12_x" gives domain "ab" and id 12.
            // Long.decode reads "0x1F" as 31 and a leading 0 as octal, so "ab_042" gives id 34. A
            // non-numeric id throws NumberFormatException.
            val separId = compositeId.split("_") .toTypedArray()
            this.domain = separId[0]
            this.id = java.lang.Long.decode(separId[1])
        }
    }

    constructor(userDomain: String, userId: Long) {
        this.domain = userDomain
        this.id = userId
        // The result is always domain_id, e.g. ("", 0) gives "_0". That is not equal to
        // UserInfo("0").
        this.compositeUserId = "$domain" + "_" + "$id"

    }

    /**
     * Compares composite strings, not fields. So "ab_042" and "ab_34" are unequal even though both
     * ids are 34.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val userInfo = other as UserInfo?
        return compositeUserId == userInfo!!.compositeUserId
    }

    override fun hashCode(): Int {
        return Objects.hash(compositeUserId)
    }

    override fun toString(): String {
        return "UserInfo{" +
                "Domain=" + domain +
                ", Id=" + id +
                ", Composite=" + compositeUserId +
                '}'.toString()
    }

    companion object

}
