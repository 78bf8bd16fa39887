package valderex.com.au.ble.commands.v2.messages.operations.request;

/**
 * Identifies the DashV2 Messages that the app intends to send to the Dash, and not ones that the
 * Dash will send to the app. Using the DashV2Message class hierarchy on its own does not allow for this
 * distinction.
 */
public interface DashV2Request
{
	// This interface has no methods. It is essentially a flag that can be used to filter DashV2Message instances
}
