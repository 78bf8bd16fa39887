/*
 * Pairs a Dash with the app's logged-in account over Bluetooth. It can then send first-time setup
 * data. run reads the user stored on the Dash and compares it with the logged-in id and domain
 * from UserManager. It then does one of three things: pairs the Dash (optional pin, OS bonding,
 * writing the user info), re-checks the bond for the same user, or forgets the device when another
 * account or nobody is logged in. doBonding drives the Android bond states and then writes
 * paired-device info to the Dash. Progress goes through the DeviceState that run stores in the
 * inherited state field before its first update.
 */
package valderex.com.au.services.tasks.workers.v2;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import au.com.valderex.enums.Gender;
import au.com.valderex.enums.UnitMeasurement;

import com.drabetec.dash2.protobuf.Model;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.SneakyThrows;

import net.valderex.services.users.VUser;

import valderex.com.au.api.UserManager;
import valderex.com.au.ble.AbstractBleCommand;
import valderex.com.au.ble.BleDeviceControl;
import valderex.com.au.ble.commands.DashIO;
import valderex.com.au.ble.commands.v2.AddDevicePairingDashV2Command;
import valderex.com.au.ble.commands.v2.DashIO_V2;
import valderex.com.au.ble.commands.v2.UserInfo;
import valderex.com.au.devices.DeviceManager;
import valderex.com.au.services.GlobalService;
import valderex.com.au.services.tasks.DeviceState;
import valderex.com.au.services.tasks.workers.AbstractDashWorker;

public class DashPairingV2Worker
        extends AbstractDashV2Worker
{
    private static final String TAG = "DashPairingV2Worker";

    /**
     * When true, run shows a pin through showPairing before bonding; when false, pairing counts as
     * succeeded straight away.
     */
    public final boolean mRequiresPinCode;

    public DashPairingV2Worker(DashIO_V2 dashio, boolean requiresPinCode)
    {
        // The base worker gets a null second argument, whereas the routes worker passes a sync
        // type.
        super(dashio, null);
        mRequiresPinCode = requiresPinCode;
    }

    /**
     * Returns true only when a bond exists and the Dash answers the paired-device command with
     * TRUE within five seconds. SneakyThrows lets checked exceptions not caught here propagate
     * without a throws clause.
     */
    @SneakyThrows
    public final boolean doBonding()
    {
        boolean success = false;
        log("doBonding");

        final BleDeviceControl control = dashio.control;
        // The cached bond state is refreshed from the OS before choosing a branch.
        control.mBondState = control.device.getBondState();

        boolean bonded;
        // `break bond` skips the createBond request, while a plain `break` leaves only the switch
        // and reaches it. If createBond returns false, bonded keeps its switch value: false for
        // BOND_NONE, true for BOND_BONDED.
        bond:
        {
            switch (control.mBondState)
            {
                case BluetoothDevice.BOND_NONE:
                    bonded = false;
                    break;
                case BluetoothDevice.BOND_BONDING:
                    // A bond already in progress is only waited for, not requested again.
                    bonded = control.waitForBond();
                    break bond;
                case BluetoothDevice.BOND_BONDED:
                    bonded = true;
                    break;
                default:
                    // Any other state counts as not bonded, and no bond is requested.
                    bonded = false;
                    break bond;
            }

            // Request a bond and wait for it to complete.
            if (control.device.createBond())
            {
                control.mBondState = BluetoothDevice.BOND_BONDING;
                bonded = control.waitForBond();
            }
        }

        if (bonded)
        {
            log("doBonding Bonded. Writing paired device info to Dash");

            // The payload size is the MTU minus the 3-byte ATT header, e.g. an MTU of 247 gives
            // 244.
            final AbstractBleCommand<Boolean> command = new AddDevicePairingDashV2Command(dashio.control.mMtuSize - 3);
            dashio.control.add(command);
            try
            {
                // Waits up to 5000 ms; a null or false answer leaves success false.
                final Boolean result = command.getResult(TimeUnit.SECONDS.toMillis(5L));
                if ((result != null) && result)
                {
                    success = true;
                }
            }
            catch (InterruptedException e)
            {
                // Treated as a failure.
            }
            catch (TimeoutException e)
            {
                // A timeout also returns false, but first resets the Dash IO; an interrupt returns
                // false without a reset.
                dashio.resetIO();
            }
        }
        else
        {
            log_e("doBonding Bonding failed");
        }

        return success;
    }

    /**
     * Returns true in three cases: the Dash ends paired and bonded to the logged-in user, nobody
     * is logged in and the Dash holds no user, or setup data was sent (then the toast result is
     * returned). Returns false on read failures, on a pairing to another account, or when pairing,
     * bonding or writing the user fails.
     */
    @Override
    public boolean run(final Context context, final DeviceState state)
    {
        log("DashPairingV2Worker run");

        // Get Dash's paired user.
        final UserInfo pairedUser = dashio.getUserInfo();
        log("DashPairingV2Worker Dash pairedUser = " + pairedUser);
        // Null means the Dash could not be read, and nothing is changed.
        if (pairedUser == null)
        {
            log_e("DashPairingV2Worker Failed, could not get pairedUser");
            return false;
        }

        // Is Dash paired?
        final long dashIdPaired = pairedUser.mId;

        // Get the app's logged in user.
        final UserManager userManager = UserManager.SINGLETON;
        // A missing user or user id is treated as id 0, meaning logged out.
        final VUser user = userManager.mUser;
        final long loggedInIdApp;
        if ((user != null) && (user.getId() != null))
        {
            loggedInIdApp = user.getId();
        }
        else
        {
            loggedInIdApp = 0;
        }

        // Not logged in.
        if (loggedInIdApp <= 0)
        {
            // A stored Dash id of 0 means no user. For example, when logged out, a Dash holding id
            // 42 is forgotten and false is returned, while a Dash holding 0 returns true.
            boolean isPaired = dashIdPaired != 0;
            log("DashPairingV2Worker Not logged in. Aborting. Success if dash not paired. Dash paired = " + isPaired);

            // Dash is paired but nobody is logged in to the app. Forget it.
            if (isPaired)
            {
                DeviceManager.SINGLETON.forgetDevice(dashio.device, false);
            }

            return !isPaired;
        }

        // Need logged in account information for pairing and for setup.
        String domainApp = userManager.mDomain;
        // The domain is needed to build the UserInfo, so one refresh from the server is tried
        // before giving up.
        if (domainApp == null)
        {
            log_e("No user domain saved. Trying to pull from server");
            userManager.refresh();
            domainApp = userManager.mDomain;
            if (domainApp == null)
            {
                log_e("DashPairingV2Worker Failed, could not get user domain");
                return false;
            }
        }

        // The earlier return paths leave state unset and report no progress.
        this.state = state;

        // Along the pairing path, progress runs 0, 30, 60, 70, 80.
        this.state.update(dashio.device, DeviceState.TaskType.pairing, null, DeviceState.TaskState.processing, 0);

        boolean result;
        // Built from domain and id so it can be compared with the Dash's stored user below.
        final UserInfo loggedInUser = new UserInfo(domainApp, loggedInIdApp);
        log("Dash paired user=%s, app logged in user=%s", pairedUser, loggedInUser);

        this.state.update(dashio.device, DeviceState.TaskType.pairing, null, DeviceState.TaskState.processing, 30);

        // Pairing needed
        if (dashIdPaired == 0)
        {
            AbstractDashWorker.PairingResult pairingResult;
            // With a pin, showPairing's result decides what happens next, and hidePin runs
            // whatever that result is.
            if (mRequiresPinCode)
            {
                log("Dash not paired to any user. Doing pairing with code.");

                pairingResult = showPairing();

                // Hide the pin code.
                dashio.hidePin();

            }
            else
            {
                pairingResult = AbstractDashWorker.PairingResult.success;
            }

            // Stays false unless pairing, bonding and setUserInfo all succeed.
            result = false;

            // Updated pairing successful.
            if (pairingResult == AbstractDashWorker.PairingResult.success)
            {
                this.state.update(dashio.device, DeviceState.TaskType.pairing, null, DeviceState.TaskState.processing, 60);

                // doBonding also writes the paired-device record, and only after that is the user
                // info written.
                if (doBonding())
                {
                    this.state.update(dashio.device, DeviceState.TaskType.pairing, null, DeviceState.TaskState.processing, 70);

                    // Write device pairing information to the Dash
                    log("Writing paired user info");

                    result = dashio.setUserInfo(loggedInUser);

                    this.state.update(dashio.device, DeviceState.TaskType.pairing, null, DeviceState.TaskState.processing, 80);
                }
            }
        }

        // Pairing already exists.
        else
        {
            // Same pairing.
            if (pairedUser.equals(loggedInUser))
            {
                log("We are the already paired user");

                // Make sure the device is bonded.
                result = doBonding();
            }

            // Pairing different account.
            else
            {
                log("Failed pairing, already paired");

                // The task is marked blocked on the code subtask before the device is forgotten.
                this.state.update(dashio.device, DeviceState.TaskType.pairing, DeviceState.SubTaskType.code, DeviceState.TaskState.blocked, 80);

                // Forget the device paired to another account.
                DeviceManager.SINGLETON.forgetDevice(dashio.device, false);

                // Failed pairing.
                result = false;
            }
        }

        // Initial Setup
        if (result)
        {
            // Setup is attempted only after success. A failed setup send is logged, but result
            // stays true.
            boolean needsSetupData = needsInitialSetupData();
            if (needsSetupData)
            {
                boolean setupSent = sendInitialSetupData(user);

                if (setupSent)
                {
                    final DashIO.DashNotificationId notificationId = DashIO.DashNotificationId.DASH_SETTING_UP;
                    final String message = GlobalService.getInstance().getLanguageString(GlobalService.LanguageStringKey.new_dash_setup);
                    // On this path the toast's result replaces result as the return value.
                    return dashio.showToast(notificationId, message);
                }
                else
                {
                    Log.w(TAG, "Sending initial setup data failed.");
                }
            }
        }

        log("Finished. Success=" + result);

        return result;
    }

    // The Dash needs the initial setup data when it reports a setup time of 0.
    private boolean needsInitialSetupData()
    {
        final Long setupTime = dashio.getSetupTime();
        if (setupTime == null)
        {
            // An unreadable setup time counts as no setup needed, so no setup data is sent.
            Log.w(TAG, "needsInitialSetupData Could not get setup time");
            return false;
        }

        return setupTime == 0L;
    }

    /**
     * user is non-null here because run gets this far only with a positive logged-in id, which
     * requires a user. Null attributes leave the matching protobuf fields unset, and the return
     * value is the Dash's write result.
     */
    private boolean sendInitialSetupData(final VUser user)
    {
        log("sendInitialSetupData");

        final Model.InitialSetupSetting.Builder builder = Model.InitialSetupSetting.newBuilder();

        final Double weight = user.getAtts().getWeight();
        if (weight != null)
        {
            builder.setWeight(weight.floatValue());
        }

        final Integer thresholdWatts = user.getAtts().getThresholdWatts();
        if (thresholdWatts != null)
        {
            builder.setFtp(thresholdWatts);
        }

        final Integer thresholdBpm = user.getAtts().getThresholdBpm();
        if (thresholdBpm != null)
        {
            builder.setFthr(thresholdBpm);
        }

        final Integer maxHr = user.getAtts().getMaxHr();
        if (maxHr != null)
        {
            builder.setMaxHeartRate(maxHr);
        }

        final Gender gender = user.getAtts().getGender();
        if (gender != null)
        {
            // Ordinal 0 maps to MALE and 1 to FEMALE; any other ordinal leaves gender unset.
            switch (gender.ordinal())
            {
                case 0:
                    builder.setGender(Model.Gender.MALE);
                    break;
                case 1:
                    builder.setGender(Model.Gender.FEMALE);
                    break;
            }
        }

        final Boolean hasPwr = user.getHasPwr();
        if (hasPwr != null)
        {
            builder.setPowerUser(hasPwr);
        }

        final Boolean hasBpm = user.getHasBpm();
        if (hasBpm != null)
        {
            builder.setHrUser(hasBpm);
        }

        // Set to true for every user, unlike the optional fields around it.
        builder.setWorkoutUser(true);

        final UnitMeasurement metric = user.getMetric();
        if (metric != null)
        {
            // Ordinal 0 maps to metric and 1 to imperial; any other ordinal leaves units unset.
            switch (metric.ordinal())
            {
                case 0:
                    builder.setUnits(Model.UnitsSetting.UNITS_METRIC);
                    break;
                case 1:
                    builder.setUnits(Model.UnitsSetting.UNITS_IMPERIAL);
                    break;
            }
        }

        return dashio.setInitialSetupSetting(builder.build());
    }
}
