/*
 * Base class for workers that talk to a Dash device. runTask passes straight through to the
 * abstract run, and cancel sets a shared flag that the pairing loop checks. showPairing reaches
 * the DashIO through a cast to AbstractDashV1Worker and publishes progress through the state
 * field. It shows a random PIN on the device and blocks on the pairing queue until the entered
 * code matches or pairing is cancelled. resetIO resets the BLE control link and then calls
 * GlobalService.cancel for the device.
 */
package com.drabetec.link.tasks.tasks.workers;

import android.content.Context;
import android.util.Log;

import com.drabetec.dash1.ble.commands.DashIO;
import com.drabetec.dash1.ble.commands.v1.DashIO_V1;
import com.drabetec.link.device.DeviceState;
import com.drabetec.link.services.GlobalService;
import com.drabetec.link.tasks.TaskWorker;
import com.drabetec.link.tasks.tasks.workers.v1.AbstractDashV1Worker;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractDashWorker implements TaskWorker
{
    /**
     * Shared generator for pairing PINs, so the codes shown on the device are hard to predict.
     */
    private static final SecureRandom PIN_RANDOM = new SecureRandom();

    /**
     * Set by cancel() and checked once per pass of the pairing loop; it cannot stop a take() that
     * is already blocking.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    public enum PairingResult {success, fail, cancelled, retry}
    /**
     * Must be assigned before showPairing runs, because that method calls update on it without a
     * null check.
     */
    public DeviceState state = null;

    public abstract boolean run(Context context, DeviceState state);

    @Override
    public final void cancel()
    {
        cancelled.set(true);
    }

    @Override
    public boolean runTask(Context context, DeviceState state)
    {
        return run(context, state);
    }

    // Debug output is disabled; only the message is formatted
    public void log(String message, Object... format)
    {
        String.format(message, format);
    }

    public void log_e(String message, Object... format)
    {
        Log.e(getClass().getSimpleName(), String.format(message, format));
    }

    public void log_e(Throwable e)
    {
        Log.e(getClass().getSimpleName(), "Unexpected exception", e);

        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
    }

    /**
     * Precondition: this must be an AbstractDashV1Worker whose dashio is a DashIO_V1, otherwise
     * the casts throw ClassCastException. With no foreground activity it returns cancelled without
     * touching the device.
     */
    public PairingResult showPairing()
    {
        final DashIO dashio = ((AbstractDashV1Worker) this).dashio;

        if(GlobalService.getInstance().getForegroundActivity() == null)
        {
            return PairingResult.cancelled;
        }

        // Drops stale replies so that an earlier code cannot be matched against the new PIN.
        dashio.pairingQueue.clear();

        PairingResult result = PairingResult.retry;
        this.state.update(dashio.device, DeviceState.TaskType.pairing, DeviceState.SubTaskType.code,
                DeviceState.TaskState.initialising, null, 30);
        // fail and retry both go round again with a fresh PIN; only cancelled or success end the
        // loop.
        while (result != PairingResult.cancelled && result != PairingResult.success)
        {
            if (cancelled.get())
            {
                result = PairingResult.cancelled;
                break;
            }
            // nextInt(9999) gives 0 to 9998, padded to four digits, so 42 becomes "0042" and
            // "9999" is never shown.
            final String pinCode = String.format("%04d", PIN_RANDOM.nextInt(9999));

            log("showPairing Trying pairing with result=" + result + " and code=" + pinCode);
            // The toast is sent on its own thread so that the loop can reach the blocking take()
            // without waiting for the device write.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    ((DashIO_V1) dashio).showToast(pinCode, 0, 1000);
                }
            }).start();

            // After a wrong code the UI state shows error, otherwise waiting.
            this.state.update(dashio.device, DeviceState.TaskType.pairing, DeviceState.SubTaskType.code,
                    (result == PairingResult.fail ? DeviceState.TaskState.error : DeviceState.TaskState.waiting), null, 30);

            DashIO.PairingTuple tuple;
            try
            {
                // Blocks until a reply arrives; an interrupt is treated as a cancel and ends the
                // loop.
                tuple = dashio.pairingQueue.take();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                tuple = new DashIO.PairingTuple(DashIO.PairingState.cancel, "");
            }

            log("showPairing getPairingCode=" + tuple);
            if (tuple.state == DashIO.PairingState.cancel)
            {
                result = PairingResult.cancelled;
            }
            else if (tuple.state == DashIO.PairingState.code)
            {
                // A null or mismatched code counts as fail, and the next pass shows a new PIN.
                if (tuple.code == null || !pinCode.equals(tuple.code))
                {
                    result = PairingResult.fail;
                }
                else
                {
                    result = PairingResult.success;
                }
            }
            else
            {
                // Any reply state other than cancel or code keeps the loop going with result
                // retry.
                result = PairingResult.retry;
            }
        }
        log("showPairing Finished with result=" + result);

        return result;
    }

    /**
     * Precondition: this must be an OnConnectDeviceWorker whose dashio is a DashIO_V1. The method
     * always returns false.
     */
    public boolean resetIO()
    {
        Log.w("AbstractDashWorker", "Reseting ble device connection!!!!!");
        final DashIO dash = ((OnConnectDeviceWorker) this).dashio;
        dash.control.reset();

        GlobalService.getInstance().cancel(((DashIO_V1) dash).device);
        return false;
    }
}
