/*
 * Base for workers that drive a dash device through a DashIO. Subclasses implement run and
 * getDashIO, runTask forwards to run, and cancel raises a shared flag. showPairing shows a random
 * four-digit PIN on the device from a helper thread. It then blocks on the DashIO pairing queue
 * for the reply and reports progress through the state field. It repeats with a fresh PIN until it
 * succeeds or is cancelled.
 */
package valderex.com.au.services.tasks.workers;

import android.content.Context;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicBoolean;

import valderex.com.au.ble.commands.DashIO;
import valderex.com.au.services.GlobalService;
import valderex.com.au.services.tasks.DeviceState;
import valderex.com.au.services.tasks.TaskWorker;

public abstract class AbstractDashWorker implements TaskWorker {

    /**
     * Must be assigned before showPairing is called, because that method dereferences it. runTask
     * does not store its state argument here.
     */
    public DeviceState state = null;

    public static enum PairingResult {
        success, fail, cancelled, retry
    };

    /**
     * The pairing loop reads this only between replies, so a cancel during a blocking take takes
     * effect after the next queue item.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean(false);


    @Override
    public final void cancel() {
        cancelled.set(true);
    }

    public void log(String message, Object... parameters) {
        String.format(message, (parameters == null) ? new Object[0] : parameters);
    }

    /**
     * A null varargs array is swapped for an empty one, so String.format receives no arguments.
     */
    public void log_e(String error, Object... parameters) {
        Log.e(getClass().getSimpleName(), String.format(error, (parameters == null) ? new Object[0] : parameters));
    }

    public abstract DashIO getDashIO();

    /**
     * Always returns false after asking the DashIO to reset.
     */
    public boolean resetIO() {
        this.getDashIO().resetIO();
        return false;
    }

    @Override
    public boolean runTask(Context context, DeviceState state) {
        return this.run(context, state);
    }

    public abstract boolean run(Context context, DeviceState state);

    public PairingResult showPairing() {
        final DashIO dash = this.getDashIO();
        // Pairing needs a visible activity to show the PIN
        if (GlobalService.getInstance().getForegroundActivity() == null) {
            return PairingResult.cancelled;
        }
        // Drops replies left over from earlier attempts so they are not matched against the new
        // PIN.
        dash.pairingQueue.clear();
        PairingResult pairingResult = PairingResult.retry;
        final SecureRandom random = new SecureRandom();

        state.update(dash.device, DeviceState.TaskType.pairing, DeviceState.SubTaskType.code, DeviceState.TaskState.initialising, 30);
        while(pairingResult != PairingResult.cancelled && pairingResult != PairingResult.success && !cancelled.get()) {
            // nextInt(9999) yields 0 to 9998, zero-padded to four characters; for example, 42
            // becomes 0042.
            final String pinCode = String.format("%04d", random.nextInt(9999));

            final String pairingLogMessage = "showPairing Trying pairing with result="+pairingResult+" and code="+pinCode;

            Runnable showPinTask = new Runnable() {
                @Override
                public void run() {
                    dash.showPin(pinCode);
                }

            };
            // The PIN is shown on another thread so this thread can block on the queue for the
            // reply.
            new Thread(showPinTask).start();

            // After a wrong code the state shows error; otherwise it shows waiting.
            DeviceState.TaskState finalState = (pairingResult == PairingResult.fail) ? DeviceState.TaskState.error : DeviceState.TaskState.waiting;
            state.update(dash.device, DeviceState.TaskType.pairing, DeviceState.SubTaskType.code, finalState, 30);

            DashIO.PairingTuple pairingTuple;
            try {
                pairingTuple = dash.pairingQueue.take();
            } catch (InterruptedException e) {
                // An interrupt is treated as cancel, and the interrupt status is kept for the caller.
                Thread.currentThread().interrupt();
                pairingTuple = new DashIO.PairingTuple(DashIO.PairingState.cancel, "");
            }

            if (pairingTuple.state == DashIO.PairingState.cancel) {
                pairingResult = PairingResult.cancelled;
            } else if (pairingTuple.state == DashIO.PairingState.code) {
                // The match is on the exact string, so a reply of 42 does not match 0042.
                if (pairingTuple.code != null && pinCode.equals(pairingTuple.code)) {
                    pairingResult = PairingResult.success;
                } else {
                    pairingResult = PairingResult.fail;
                }
            } else {
                // Any other reply state loops again with a new PIN.
                pairingResult = PairingResult.retry;
            }
        }

        // A raised cancel flag turns any non-success result, such as fail, into cancelled.
        if (cancelled.get() && pairingResult != PairingResult.success) {
            pairingResult = PairingResult.cancelled;
        }

        final String pairingLogMessage = "showPairing Finished with result=" + pairingResult;

        return pairingResult;
    }

    public void log_e(Throwable e) {
        Log.e(getClass().getSimpleName(), "Unexpected exception", e);
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
    }

}
