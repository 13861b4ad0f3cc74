/*
 * Dispatches each payload by starting PrognosisQueryService with an Intent that carries the stored
 * ResultReceiver under "receiverClass" and the payload under "data". attachContext and setReceiver
 * must be called first, and isReady checks both. Every send method catches Throwable, so a missing
 * context or a failed startService is only logged and never reaches the caller.
 */
package app.prognosis;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import de.quataro.android.ssp.AppConstants;
import de.quataro.android.ssp.service.PrognosisQueryService;
import de.quataro.ssp.client.ClientPosition5;

import app.gps.GpsRecordList;
import app.gps.SgQuery;
import app.model.NamedFlag;

import log.Logger;

public class QueryServiceLauncher implements QueryDispatcher
{
	private static final String TAG = "QueryServiceLauncher";
	private ResultReceiver receiver;
	private Context context;

	@Override
	public void attachContext(Context context) {
		this.context = context;
	}

	@Override
	public void sendQuery(GpsRecordList data)
	{
		try
		{
			Intent intent = new Intent(this.context, PrognosisQueryService.class);
			// If setReceiver was never called, a null receiver is put into the extra.
			intent.putExtra("receiverClass", this.receiver);
			intent.putExtra("data", data);
			this.context.startService(intent);
		}
		catch(Throwable e)
		{
			Logger.error(TAG, "FehlerL", e);
		}
	}

	@Override
	public void sendPosition(ClientPosition5 position)
	{
		try
		{
			// Positions are silently dropped while either shared flag is set. AppConstants.ready
			// is unrelated to isReady(); sendQuery and sendTimeData check neither flag.
			if(AppConstants.paused.get())
			{
				return;
			}
			if(AppConstants.ready.get())
			{
				return;
			}
			Intent intent = new Intent(this.context, PrognosisQueryService.class);
			intent.putExtra("receiverClass", this.receiver);
			intent.putExtra("data", position);
			this.context.startService(intent);
		}
		catch(Throwable t)
		{
			Logger.warn(TAG, "FehlerP " + t);
		}
	}

	@Override
	public void setReceiver(ResultReceiver receiver)
	{
		this.receiver = receiver;
	}

	@Override
	public void sendPositionUpdate(SgQuery update)
	{
		try
		{
			if(AppConstants.paused.get())
			{
				return;
			}
			if(AppConstants.ready.get())
			{
				return;
			}
			Intent intent = new Intent(this.context, PrognosisQueryService.class);
			intent.putExtra("receiverClass", this.receiver);
			intent.putExtra("data", update);
			this.context.startService(intent);
		}
		catch(Throwable e)
		{
			Logger.error(TAG, "FehlerPU", e);
		}
	}

	@Override
	public boolean isReady()
	{
		// True only once both attachContext and setReceiver have supplied non-null values.
		return this.context != null && this.receiver != null;
	}

	@Override
	public void sendTimeData(NamedFlag data)
	{
		try
		{
			Intent intent = new Intent(this.context, PrognosisQueryService.class);
			intent.putExtra("receiverClass", this.receiver);
			intent.putExtra("data", data);
			this.context.startService(intent);
		}
		catch(Throwable e)
		{
			Logger.error(TAG, "FehlerTD", e);
		}
	}
}
