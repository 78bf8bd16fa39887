// Stand-in for the GMS GCM network manager (com.google.android.gms:play-services-gcm), which is not
// usable here; written from this project's callers.
package com.google.android.gms.gcm

/**
 * What [GcmTaskService.onRunTask] is told about the task it runs.
 */
class TaskParams(val tag: String)
