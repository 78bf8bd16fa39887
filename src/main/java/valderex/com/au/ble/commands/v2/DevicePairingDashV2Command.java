/*
 * Base for pairing commands that send a DevicePairingRequest and set a Boolean result from the
 * device's reply. onCommandFinished first checks that the reply belongs to the pairing operation,
 * then maps its op type to a result. Forget-phone, factory-reset and reboot count as success.
 * Decline, pair-phone and any other type set false. Replies for another operation, or with an
 * unrecognised type code, are only logged and leave result unchanged.
 */
package valderex.com.au.ble.commands.v2;

import android.util.Log;

import java.io.IOException;

import valderex.com.au.ble.commands.v2.messages.operations.DashV2Message;
import valderex.com.au.ble.commands.v2.messages.operations.DevicePairingRequestResponse;
import valderex.com.au.ble.commands.v2.messages.operations.request.DevicePairingRequest;
import valderex.com.au.ble.commands.v2.messages.operations.response.DevicePairingResponse;

public abstract class DevicePairingDashV2Command extends DashV2CommandWithResponse<Boolean>
{
	private static final String TAG = "DevicePairingDashV2Command";
	public DevicePairingDashV2Command(final DevicePairingRequest request, final int mtu_size_bytes) throws IOException
	{
		super(request, mtu_size_bytes);
	}

	@Override
	public void onCommandFinished(final DashV2Message result)
	{
		Operation op = result.mOperation;
		if (op != Operation.DEVICE_PAIRING)
		{
			Log.w(TAG, "onCommandFinished: Unexpected result operation: " + op);
		}
		else
		{
			// The cast assumes every DEVICE_PAIRING reply is a DevicePairingResponse; any other
			// subtype would throw ClassCastException here.
			final DevicePairingResponse pairingResult = (DevicePairingResponse) result;
			final DevicePairingRequestResponse.OpType type = pairingResult.mOpType;
			// A null type means the raw code matched no known OpType, so only the code is logged
			// and no result is set.
			if (type == null)
			{
				Log.w(TAG, "onCommandFinished: Unknown result op type: " + pairingResult.mOpTypeCode);
			}
			else
			{
				switch (type)
				{
					case PERFORM_UNPAIRING_FORGET_PHONE:
						// fall through
					case PERFORM_FACTORY_RESET_ERASE_ALL_DATA:
						// fall through
					case PERFORM_REBOOT:
					{
						this.result = true;
						break;
					}
					case DECLINE_PAIRING_REQUEST:
						// fall through
					case PAIR_PHONE_TO_DEVICE:
					{
						this.result = false;
						// not really an error yet, just maybe not what the caller was expecting
						Log.w(TAG, "onCommandFinished: Request Failed: " + type);
						break;
					}
					default:
					{
						Log.w(TAG, "onCommandFinished: Unexpected result op type: " + type);
						// make sure we report there was a failure.
						this.result = false;
					}
				}
			}
		}
	}
}
