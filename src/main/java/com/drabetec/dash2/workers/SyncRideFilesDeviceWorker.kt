/*
 * Pulls ride activity files off a Dash device over BLE, flags them as collected on the device and
 * records how far the sync got. run stores the shared progress state, then calls process, which
 * fetches the activity changes and downloads each file through downloadFileFromDash. It then
 * pushes the updated flags back with putChanges and refreshes the ride lists for the Dash and the
 * phone. The sequence number and last sync time are saved only when there were no activities or
 * every download succeeded. Once any file has arrived, a cloud upload task is scheduled, even if
 * process later throws.
 */
package com.drabetec.dash2.workers

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Log
import androidx.core.content.edit
import com.drabetec.dash1.ble.commands.DashIO
import com.drabetec.dash2.Dash2DeviceControl
import com.drabetec.dash2.ble.commands.ApiException
import com.drabetec.dash2.ble.messages.SyncStatusMessage
import com.drabetec.dash2.protobuf.Model
import com.drabetec.link.device.DeviceManager
import com.drabetec.link.device.DeviceState
import com.drabetec.link.device.workers.DashSyncDeviceWorker
import com.drabetec.link.device.workers.DashUpdateRideListsWorker
import com.drabetec.link.services.GlobalService
import com.drabetec.link.tasks.tasks.workers.cloud.SyncRideFilesCloudWorker
import com.drabetec.utils.TAG
import com.drabetec.utils.getBool
import com.drabetec.utils.getFilename
import java.io.IOException
import java.util.LinkedList
import java.util.concurrent.CancellationException
import valderex.com.au.api.TPClient
import valderex.com.au.utils.GlobalConfig

class SyncRideFilesDeviceWorker(
	override val deviceControl: Dash2DeviceControl
) : DashSyncDeviceWorker(deviceControl, SyncStatusMessage.SyncType.ACTIVITIES) {

	companion object {}

	suspend fun downloadFileFromDash(
			context: Context,
			filename: String,
			startProgress: Int,
			finishProgress: Int
	): Boolean {
		// Data is written under the ".progress" name while getFile runs, and the final name
		// appears only after the rename below.
		val destinationFile = SyncRideFilesCloudWorker.getAndroidFile(context, deviceControl.device, filename.getFilename() + ".progress")

		Log.d(TAG, "downloadFileFromDash Saving to: $destinationFile")

		try {
			// If there is an existing file of same name on the phone device,
			// then delete it before the download
			if (destinationFile.exists()) {
				if (!destinationFile.delete()) {
					Log.e(TAG, "downloadFileFromDash Failed as could not delete existing: $destinationFile")
					return false
				}
			}

			// Ensure directory exists
			val dir = destinationFile.parentFile
			if (!dir.exists()) {
				Log.e(TAG, "downloadFileFromDash Directory does not exist. mkdirs: $dir")
				if (!dir.mkdirs()) {
					Log.e(TAG, "downloadFileFromDash Failed as could not mkdirs")
					return false
				}
			}

			// Download the file from Dash
			deviceControl.bleControl.getFile(
				filename,
				destinationFile,
				DashIO.getProgressTracker(state, null, DeviceState.TaskState.reading, startProgress, finishProgress)
			)

			// Rename progress file to non-progress file
			val nonProgressFile = SyncRideFilesCloudWorker.getAndroidFile(context, deviceControl.device, filename.getFilename())
			destinationFile.renameTo(nonProgressFile)
			return true
		} catch (e: Exception) {
			Log.e(TAG, "Unexpected exception downloading dash ride file: $filename", e)
			return false
		}
	}

	suspend fun process(context: Context): Boolean {
		// An unsupported Dash API counts as success, so the caller does not treat it as a failed
		// sync.
		if (!canSyncDevice()) {
			Log.w(TAG, "Dash API is newer than app supports. Exiting.")
			return true // Not a failure
		}

		val prefs = PreferenceManager.getDefaultSharedPreferences(context)
		val client = TPClient.SINGLETON
		// Returns false before any state update when the client is not ready.
		if (!client.ready()) return false

		// Get the list of changes
		state.update(deviceControl.device, DeviceState.TaskType.rides, taskState = DeviceState.TaskState.reading, progress = 10)
		deviceControl.device.pendingUploadsDash = 0
		var downloadedAny = false
		try {
			val changes = deviceControl.getChanges(Model.ModelType.ACTIVITY, -1L)
			// This lastSeq is the value saved as the sync point, either here on an empty list or
			// after a fully successful pass.
			val sequenceNumber = changes.lastSeq
			val activities = changes.activitiesList
			val rideNames = UpdateRideListsDeviceWorker.toRideFileNames(changes)
			// The Dash ride list starts as every reported file and is replaced after the loop by
			// only the files that failed.
			DashUpdateRideListsWorker.setRidesOnDash(deviceControl.device, rideNames)

			// Early exit if there are no activities
			if (activities.isEmpty()) {
				saveLastSync(prefs, sequenceNumber)
				return true
			}

			val deleteAfterSync = context.getBool(GlobalConfig.SettingsKey.DELETE_RIDES_AFTER_SYNC_BOOL)

			// Download the activity files

			val activityCount = activities.size
			var activitiesDownloaded = 0
			val updatedActivities = LinkedList<Model.Activity>()
			val failedActivityFilenames = LinkedList<String>()

			activities.forEachIndexed { i, activity ->
				val filename = activity.filename

				// Each activity gets the progress slice from downloads so far to one more, within
				// 10 to 90. activitiesDownloaded only advances on success, so a failed activity's
				// slice is reused by the next one.
				val progressStartPercentage = DeviceState.percent(activitiesDownloaded, activityCount, 10, 90)
				val progressPercentage = DeviceState.percent((activitiesDownloaded + 1), activityCount, 10, 90)
				state.update(deviceControl.device, DeviceState.TaskType.rides, progress = progressStartPercentage)

				if (downloadFileFromDash(context, filename, progressStartPercentage, progressPercentage)) {
					downloadedAny = true
					val device = deviceControl.device
					if (device.pendingUploadsDash > 0) device.pendingUploadsDash--
					val updatedActivity = activity.toBuilder()
						.setCollected(true)
						.setDeleted(deleteAfterSync)
						.setUpdatedAt(System.currentTimeMillis())
						.build()
					// Only successfully downloaded activities are sent back, marked collected and
					// marked deleted when the setting asks for it.
					updatedActivities.add(updatedActivity)
					activitiesDownloaded ++
					state.update(progress = progressPercentage)
				} else {
					Log.e(TAG, "Failed download of file ${i + 1}/$activityCount: $filename")
					failedActivityFilenames.add(filename)
				}
			}

			// Update collected / deleted flags
			val newChanges = Model.Changes.getDefaultInstance().toBuilder()
				.setLastSeq(sequenceNumber)
				.addAllActivities(updatedActivities)
				.build()
			// An IOException here is only logged, so the sequence can still be saved below even if
			// the Dash never received the flags.
			try {
				deviceControl.bleControl.putChanges(newChanges, true)
			} catch (e: IOException) {
				Log.e(TAG, "Error while putting changes to Dash", e)
			}

			val failedCount = failedActivityFilenames.size
			DashUpdateRideListsWorker.setRidesOnDash(deviceControl.device, failedActivityFilenames)
			DashUpdateRideListsWorker.setRidesOnPhone(context, deviceControl.device)

			// With any failure the stored sequence and last sync time stay unchanged and the state
			// goes to error, yet process still returns true.
			if (failedCount == 0) {
				// Save sequence in to shared pref
				saveLastSync(prefs, sequenceNumber)

				// Mark last sync time
				deviceControl.device.lastDeviceSync = System.currentTimeMillis()
				DeviceManager.getInstance().saveDevices()

				// Complete
				state.update(progress = 100)

			} else {
				Log.e(TAG, "Failed. Still $failedCount/$activityCount files on Dash")
				state.onError()
			}

			return true
		} finally {
			// Upload downloaded activity files in background
			if (downloadedAny) {
				// Sits in finally so files already on the phone get uploaded even when a later
				// step throws.
				GlobalService.getInstance()?.scheduleNow("SyncRideFilesCloudTask")
			}
		}
	}

	override suspend fun run(context: Context, state: DeviceState): Boolean {
		// Must be set before process, because the progress updates there and in
		// downloadFileFromDash go through this shared state.
		this.state = state

		return try {
			process(context)

		} catch (ae: ApiException) {
			state.update(deviceControl.device, DeviceState.TaskType.connecting, taskState = DeviceState.TaskState.error, progress = 0)
			// Every failure path sets the connecting task to error at progress 0 and returns
			// false; an ApiException caused by cancellation is only logged as a cancellation.
			if (ae.cause is CancellationException) {
				Log.w(TAG, "Worker cancelled")
			} else {
				Log.e(TAG, "Worker failed", ae)
			}
			false
		} catch (e: CancellationException) {
			Log.w(TAG, "Worker cancelled")
			state.update(deviceControl.device, DeviceState.TaskType.connecting, taskState = DeviceState.TaskState.error, progress = 0)
			false
		} catch (e: Exception) {
			Log.e(TAG, "Worker failed", e)
			state.update(deviceControl.device, DeviceState.TaskType.connecting, taskState = DeviceState.TaskState.error, progress = 0)
			false
		}
	}

	fun saveLastSync(prefs: SharedPreferences, lastSync: Long) {
		prefs.edit {
			// The key includes the device MAC, so each device keeps its own saved sequence number.
			putLong("activities.last.sync.sequence.number-${deviceControl.device.mac}", lastSync)
		}
	}

}
