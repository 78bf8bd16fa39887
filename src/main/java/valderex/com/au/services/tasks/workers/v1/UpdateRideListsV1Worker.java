/*
 * Lists ride file names on a V1 dash by reading /activities/.rde through the dashio field, which
 * must be set before either method is called.
 */
package valderex.com.au.services.tasks.workers.v1;

import com.google.android.gms.common.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

import valderex.com.au.ble.commands.DashIO;
import valderex.com.au.ble.commands.v1.DashIO_V1;
import valderex.com.au.services.IProgressUpdate;
import valderex.com.au.services.tasks.workers.UpdateRideListsWorker;

public class UpdateRideListsV1Worker extends UpdateRideListsWorker
{
	public DashIO_V1 dashio;

	@Override
	public DashIO getDashIO()
	{
		return dashio;
	}

	@Override
	public List<String> getDashRideFileNames(IProgressUpdate pu)
	{
		String ridelist = dashio.read("/activities/.rde", pu);
		List<String> returnValue = new ArrayList<String>();
		if (ridelist != null && ridelist.trim().length() > 0)
		{
			// Splits on any line ending, trims each entry and skips blank ones; missing or blank
			// content gives an empty list.
			for (String str : ridelist.split("\r\n|\r|\n"))
			{
				if (str.trim().length() > 0)
					returnValue.add(str.trim());
			}
		}
		return returnValue;
	}
}
