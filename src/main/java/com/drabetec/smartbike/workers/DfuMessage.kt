/*
 * Fixed set of states for reporting a firmware update's progress.
 */
package com.drabetec.smartbike.workers

enum class DfuMessage {
    COMPLETED,
    ERROR,
    IN_PROGRESS
}
