/*
 * Updates a connected dash's firmware over its V1 command link. run() first checks the hardware
 * build dependency, then loads the firmware image from a cache or downloads it, verifying its MD5
 * each time. It then checks connection and battery, shows a wait toast and switches the device
 * into filesystem mode. Next it installs language and factory packs when their builds are behind,
 * and uploads the image plus an update.cfg into a fresh nrf_update folder before resetting the
 * device. Progress and failure keys go to the shared DeviceState, which the helper methods also
 * report into.
 */
package valderex.com.au.services.tasks.workers.v1;

import android.content.Context;

import com.google.android.gms.common.util.CollectionUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import valderex.com.au.api.TPClient;
import valderex.com.au.api.TPResponse;
import valderex.com.au.ble.commands.DashIO;
import valderex.com.au.ble.commands.v1.DashIO_V1;
import valderex.com.au.dao.headunit.TPDevice;
import valderex.com.au.dao.headunit.dash.v1.BLEFile;
import valderex.com.au.services.GlobalService;
import valderex.com.au.services.tasks.DeviceState;

public class UpdateFirmwareV1Worker extends AbstractDashV1Worker
{
	/**
	 * Set by run() before any helper runs, and read by the progress trackers in the install and
	 * write helpers, so those helpers expect run() to have assigned it.
	 */
	public DeviceState state = null;
	/**
	 * App-private cache folder that holds firmware images and downloads.
	 */
	public final File dir;

	public UpdateFirmwareV1Worker(Context context, DashIO_V1 dashIO)
	{
		super(dashIO);
		this.dir = getFirmwareCacheDir(context);
	}

	public static File getFirmwareCacheDir(Context context)
	{
		return new File(context.getFilesDir(), "firmware");
	}

	@Override
	public boolean run(Context context, DeviceState deviceState)
	{
		// Cancellation counts as success; both early exits here come before the try, so the
		// finally cleanup is not run.
		if (cancelled.get())
		{
			return true;
		}
		if (dashio.device.getFwUpdate() == null || dashio.device.getFwUpdate().getDash() == null)
		{
			return false;
		}

		state = deviceState;
		state.update(dashio.device, DeviceState.TaskType.firmware, null, DeviceState.TaskState.processing, 0);

		boolean filesystemModeActive = false;
		boolean waitingShown = false;
		try
		{
			// Refuses the update when the STM dependency is unknown or the hardware build is
			// behind it.
			if (denyStmUpdateRequired())
			{
				state.update(DeviceState.StateErrorKey.firmware_updated_stm_update_required);
				return false;
			}

			// The cache file is named after the target version, so a cached image is reused only
			// for the same version.
			File tempFirmwareFile = new File(dir, String.format("dash-%s.bin", dashio.device.getFwUpdate().getVersion()));

			// A cached copy whose MD5 no longer matches is deleted so that the block below
			// downloads it again.
			if (tempFirmwareFile.exists())
			{
				if (!CollectionUtils.md5(tempFirmwareFile).equals(dashio.device.getFwUpdate().getMd5()))
				{
					tempFirmwareFile.delete();
				}
			}
			if (!tempFirmwareFile.exists())
			{
				TPResponse response = TPClient.SINGLETON.doGetDownload(dir, dashio.device.getFwUpdate().getUrl(), false);
				if (response.code == 200)
				{
					if (response.result != null && ((File) response.result).exists())
					{
						String.format("Firmware update has been downloaded to %s", ((File) response.result).getAbsolutePath());
						String md5 = CollectionUtils.md5((File) response.result);
						// Only a download whose MD5 matches is copied into the cache, and the
						// downloaded file is deleted either way.
						if (md5.equals(dashio.device.getFwUpdate().getMd5()))
						{
							// finally copy to cache
							CollectionUtils.copyFile((File) response.result, tempFirmwareFile);
						}
						((File) response.result).delete();
					}
				}
			}
			state.update(DeviceState.TaskState.processing, 5);
			// Rechecks the MD5, so a failed or corrupt download ends here before the device is
			// touched.
			if (!tempFirmwareFile.exists() || !CollectionUtils.md5(tempFirmwareFile).equals(dashio.device.getFwUpdate().getMd5()))
			{
				state.update(DeviceState.StateErrorKey.firmware_updated_failed_no_download);
				return false;
			}

			if (!dashio.device.isConnected())
			{
				state.update(DeviceState.StateErrorKey.firmware_updated_failed_no_connected);
				return false;
			}
			// A battery level of 10 is rejected and 11 is allowed.
			if (dashio.device.getBatteryLevel() <= 10)
			{
				state.update(DeviceState.StateErrorKey.firmware_updated_failed_battery);
				return false;
			}

			waitingShown = toastPleaseWait();
			// A failed toast is treated as a lost connection.
			if (!waitingShown)
			{
				state.update(DeviceState.StateErrorKey.firmware_updated_failed_no_connected);
				return false;
			}

			if (!dashio.setFilesystemMode(true, false))
			{
				state.update(DeviceState.StateErrorKey.firmware_updated_failed_file);
				return false;
			}
			// Marks that the finally block must switch filesystem mode off again.
			filesystemModeActive = true;

			if (!dashio.cd("/"))
			{
				state.update(DeviceState.StateErrorKey.firmware_updated_failed_no_connected);
				return false;
			}
			state.update(DeviceState.TaskState.processing, 10);

			// seven fixed steps plus one for each pack that has to be installed
			int steps = 7;
			// With both packs needed, steps is 9, and progress values come from
			// DeviceState.percent using the counter, the step total and the bounds 10 and 100.
			steps += isLanguagePackRequired() ? 1 : 0;
			steps += isFactoryPackRequired() ? 1 : 0;
			int current = 0;

			if (isLanguagePackRequired())
			{
				if (!installLanguagePacks(context, DeviceState.percent(current++, steps, 10, 100), DeviceState.percent(current, steps, 10, 100)))
				{
					state.update(DeviceState.StateErrorKey.firmware_updated_lang_update_required);
					return false;
				}
			}
			state.update(DeviceState.TaskState.processing, DeviceState.percent(current, steps, 10, 100));

			if(isFactoryPackRequired()) {
				if (!installFactoryPacks(context, DeviceState.percent(current++, steps, 10, 100), DeviceState.percent(current, steps, 10, 100))) {
					state.update(DeviceState.StateErrorKey.firmware_updated_lang_update_required);
					return false;
				}
			}
			state.update(DeviceState.TaskState.processing, DeviceState.percent(current, steps, 10, 100));

			// Any nrf_update folder left in the root is removed before it is recreated; if the
			// listing is null, this is skipped.
			List<BLEFile> rootFiles = getRootList();
			if(rootFiles != null)
			{
				for (BLEFile f : rootFiles)
				{
					if (f.getFilename().equals("nrf_update"))
					{
						if (!dashio.rmdir("/nrf_update", null))
						{
							state.update(DeviceState.StateErrorKey.firmware_updated_failed_partial);
							return false;
						}
					}
				}
			}
			state.update(DeviceState.TaskState.processing, DeviceState.percent(++current, steps, 10, 100));

			if (!mkdir())
			{
				state.update(DeviceState.StateErrorKey.firmware_updated_failed_director);
				return false;
			}
			state.update(DeviceState.TaskState.processing, DeviceState.percent(++current, steps, 10, 100));

			if (!cddir())
			{
				state.update(DeviceState.StateErrorKey.firmware_updated_failed_director);
				return false;
			}
			state.update(DeviceState.TaskState.processing, DeviceState.percent(++current, steps, 10, 100));

			// The image is uploaded under its cache name into nrf_update, because cddir() made
			// that the current device folder.
			if (!writeFile(tempFirmwareFile, DeviceState.percent(current, steps, 10, 100), DeviceState.percent(++current, steps, 10, 100)))
			{
				state.update(DeviceState.StateErrorKey.firmware_updated_failed_file);
				return false;
			}

			// If update.cfg is missing from the cache, it is created holding three spaces, and it
			// is then uploaded beside the image.
			File file = new File(getFirmwareCacheDir(context), "update.cfg");
			if (!file.exists())
			{
				file.createNewFile();
				FileOutputStream fos = null;
				try
				{
					fos = new FileOutputStream(file);
					fos.write("   ".getBytes());
					fos.flush();
					fos.close();
				}
				catch (Exception e)
				{
				}
				finally
				{
					if (fos != null)
					{
						try
						{
							fos.close();
						}
						catch (IOException e)
						{
						}
					}
				}
			}

			if (!writeFile(file, DeviceState.percent(current, steps, 10, 100), DeviceState.percent(++current, steps, 10, 100)))
			{
				state.update(DeviceState.StateErrorKey.firmware_updated_failed_file);
				return false;
			}
			state.update(DeviceState.TaskState.processing, DeviceState.percent(current, steps, 10, 100));

			if (!dashio.cd("/"))
			{
				state.update(DeviceState.StateErrorKey.firmware_updated_failed_no_connected);
				return false;
			}
			state.update(DeviceState.TaskState.processing, DeviceState.percent(++current, steps, 10, 100));

			// The wait toast is shown and the device is cancelled in GlobalService only when the
			// reset succeeds; either way the task reports completion.
			if (reboot())
			{
				toastReboot();
				GlobalService.getInstance().cancel(dashio.device);
			}
			state.update(DeviceState.TaskState.completed, 100);
			return true;
		}
		catch (InterruptedException ex)
		{
		}
		catch (IOException ex)
		{
		}
		finally
		{
			// The cleanup also runs after success, so the completed state is followed by idle with
			// progress -1.
			if (filesystemModeActive)
			{
				dashio.setFilesystemMode(false, false);
			}
			if (waitingShown)
			{
				dashio.disposeToast();
			}
			state.update(dashio.device, DeviceState.TaskType.idle, null, DeviceState.TaskState.idle, -1);
		}
		return false;
	}

	/**
	 * True when the update names a factory build and the device has none or a lower one, for
	 * example device 3 against required 5.
	 */
	public final boolean isFactoryPackRequired()
	{
		return (dashio.device.getFwUpdate() != null && dashio.device.getFwUpdate().getDash() != null && dashio.device.getFwUpdate().getDash().getDependencies() != null &&
			dashio.device.getFwUpdate().getDash().getDependencies().getFactory() != null && dashio.device.getFwUpdate().getDash().getDependencies().getFactory().getBuild() != null &&
			(dashio.device.getFactoryBuild() == null || dashio.device.getFactoryBuild() < dashio.device.getFwUpdate().getDash().getDependencies().getFactory().getBuild()));

	}

	/**
	 * Downloads the factory archive, checks its MD5 and unzips it into the cache, then recreates
	 * /factory on the device and uploads each top-level entry. Returns false on a bad download or
	 * MD5 mismatch, or on any failed upload.
	 */
	public final boolean installFactoryPacks(Context context, int step, int nextStep) throws IOException {
		File langDir = new File(getFirmwareCacheDir(context), "factory");

		TPResponse response = TPClient.SINGLETON.doGetDownload(dir, dashio.device.getFwUpdate().getDash().getDependencies().getFactory().getUrl(), false);
		if (response.code == 200 && response.result != null && ((File) response.result).exists())
		{
			String md5 = CollectionUtils.md5((File) response.result);
			if (md5.equals(dashio.device.getFwUpdate().getDash().getDependencies().getFactory().getMd5()))
			{
				// unpack into the cache
				CollectionUtils.unzip((File) response.result, langDir);
				((File) response.result).delete();

				// One slot is added for the rmdir, so 3 entries give fileCount 4: rmdir uses slot
				// 0 to 1 and the entries use 1 to 2, 2 to 3 and 3 to 4.
				int fileCount = langDir.listFiles().length + 1;



				dashio.rmdir("/factory", DashIO.getProgressTracker(state, DeviceState.SubTaskType.factory, DeviceState.TaskState.processing, step, DeviceState.percent(1, fileCount, step, nextStep)));
				dashio.mkdir("/factory");

				int current = 1;
				for (File f : langDir.listFiles())
				{
					int startPercent = DeviceState.percent(current++, fileCount, step, nextStep);
					int endPercent = DeviceState.percent(current, fileCount, step, nextStep);

					state.update(DeviceState.SubTaskType.factory, DeviceState.TaskState.processing, startPercent);
					if (!writeFactoryFile("/factory", f,startPercent, endPercent)) return false;
				}
				state.update(DeviceState.SubTaskType.factory, DeviceState.TaskState.processing, nextStep);
				return true;
			}
		}
		return false;
	}

	/**
	 * Unlike the factory check, a device with no language build never needs the pack.
	 */
	public final boolean isLanguagePackRequired()
	{
		return
			(dashio.device.getFwUpdate() != null && dashio.device.getFwUpdate().getDash() != null &&
			dashio.device.getFwUpdate().getDash().getDependencies() != null &&
			dashio.device.getFwUpdate().getDash().getDependencies().getLang() != null &&
			dashio.device.getFwUpdate().getDash().getDependencies().getLang().getBuild() != null &&
			dashio.device.getLangBuild() != null &&
			dashio.device.getLangBuild() < dashio.device.getFwUpdate().getDash().getDependencies().getLang().getBuild());
	}

	/**
	 * Downloads and MD5-checks the language archive, unzips it into the cache "lang" folder and
	 * uploads each file to /lang. The step to nextStep range is split evenly across the files.
	 */
	public final boolean installLanguagePacks(Context context, int step, int nextStep) throws IOException
	{
		File langDir = new File(getFirmwareCacheDir(context), "lang");

		TPResponse response = TPClient.SINGLETON.doGetDownload(dir, dashio.device.getFwUpdate().getDash().getDependencies().getLang().getUrl(), false);
		if (response.code == 200 && response.result != null && ((File) response.result).exists())
		{
			String md5 = CollectionUtils.md5((File) response.result);
			if (md5.equals(dashio.device.getFwUpdate().getDash().getDependencies().getLang().getMd5()))
			{
				// unpack into the cache
				CollectionUtils.unzip((File) response.result, langDir);
				((File) response.result).delete();

				dashio.mkdir("/lang");
				// Each file gets an equal slice of the range, for example 4 files each take a
				// quarter.
				int fileCount = langDir.listFiles().length;
				int current = 0;
				int startPercent = 0;
				int endPercent = 0;
				for (File langFile : langDir.listFiles())
				{
					startPercent = DeviceState.percent(current++, fileCount, step, nextStep);
					endPercent = DeviceState.percent(current, fileCount, step, nextStep);

					state.update(DeviceState.SubTaskType.language, DeviceState.TaskState.processing, startPercent);
					// Each file is deleted on the device before upload so it is replaced; a failed
					// upload fails the step.
					dashio.delete("/lang/" + langFile.getName());
					if (!dashio.upload("/lang/" + langFile.getName(), langFile, DashIO.getProgressTracker(state, DeviceState.SubTaskType.language, DeviceState.TaskState.writing, startPercent, endPercent))) return false;
				}
				state.update(DeviceState.SubTaskType.language, DeviceState.TaskState.processing, nextStep);
				return true;
			}
		}
		return false;
	}

	public final boolean toastPleaseWait()
	{
		return dashio.showToast(GlobalService.getInstance().getLanguageString(GlobalService.LanguageStringKey.sync_firmware_dash_notice), 1, 1000);
	}

	public final boolean toastReboot() throws InterruptedException
	{
		return dashio.showToast(GlobalService.getInstance().getLanguageString(GlobalService.LanguageStringKey.sync_firmware_dash_done), 1, 1000);
	}

	/**
	 * Returns true to deny the update, for example hardware build 4 against a required STM build
	 * 5.
	 */
	public final boolean denyStmUpdateRequired()
	{
		TPDevice device = dashio.device;
		if (device.getFwUpdate() == null || device.getFwUpdate().getDash() == null || device.getFwUpdate().getDash().getDependencies() == null || device.getFwUpdate().getDash().getDependencies().getStm() == null || device.getFwUpdate().getDash().getDependencies().getStm().getBuild() == null)
		{
			return true;
		}
		else if (device.getHwBuild() == null || device.getHwBuild() < device.getFwUpdate().getDash().getDependencies().getStm().getBuild())
		{
			return true;
		}
		return false;
	}

	/**
	 * The path is relative, so this relies on the previous cd("/") having placed the device at its
	 * root.
	 */
	public final boolean cddir()
	{
		return dashio.cd("nrf_update");
	}

	public final boolean mkdir()
	{
		return dashio.mkdir("nrf_update");
	}

	public final boolean reboot()
	{
		return dashio.reset();
	}

	public final List<BLEFile> getRootList()
	{
		return dashio.ls();
	}

	/**
	 * Recursively mirrors a local file or folder under parent on the device. A single trailing
	 * slash is stripped from parent before names are joined.
	 */
	public final boolean writeFactoryFile(String parent, File file, int step, int nextStep) {
		if(parent.endsWith("/"))
			parent = parent.substring(0, parent.length()-1);

		// A folder is created and its range is split across its children; an empty folder just
		// reports nextStep.
		if(file.isDirectory()) {
			String currentDir = parent + "/" + file.getName();
			dashio.mkdir(currentDir);
			File files[] = file.listFiles();
			if(files != null) {
				int totalFiles = files.length;
				int current = 0;
				for (File f : files) {
					int startPercent = DeviceState.percent(current++, totalFiles, step, nextStep);
					int endPercent = DeviceState.percent(current, totalFiles, step, nextStep);
					state.update(DeviceState.SubTaskType.factory, DeviceState.TaskState.writing, startPercent);
					if (!writeFactoryFile(currentDir, f, startPercent, endPercent))
						return false;
				}
				state.update(DeviceState.SubTaskType.factory, DeviceState.TaskState.writing, nextStep);
			}
		} else {
			// Files are deleted first, so the upload replaces any existing copy.
			dashio.delete(parent + "/" + file.getName());
			if(!dashio.upload(parent + "/" + file.getName(), file, DashIO.getProgressTracker(state, DeviceState.SubTaskType.factory, DeviceState.TaskState.writing, step, nextStep)))
				return false;
		}
		return true;
	}

	public final boolean writeFile(File file, int step, int nextStep)
	{
		// Uploads by bare name into the device's current folder, with no subtask type on the
		// progress tracker.
		return dashio.upload(file.getName(), file, DashIO.getProgressTracker(state, null, DeviceState.TaskState.writing, step, nextStep));
	}
}
