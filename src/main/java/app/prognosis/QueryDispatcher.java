/*
 * Contract for passing GpsRecordList, ClientPosition5, SgQuery and NamedFlag payloads onward after
 * a Context and a ResultReceiver are attached. isReady lets callers check that setup first.
 */
package app.prognosis;

import android.content.Context;
import android.os.ResultReceiver;

import de.quataro.ssp.client.ClientPosition5;

import app.gps.GpsRecordList;
import app.gps.SgQuery;
import app.model.NamedFlag;

public interface QueryDispatcher
{

	void attachContext(Context context);

	void sendQuery(GpsRecordList data);

	void sendPosition(ClientPosition5 clientPosition);

	void setReceiver(ResultReceiver receiver);

	void sendPositionUpdate(SgQuery update);

	boolean isReady();

	void sendTimeData(NamedFlag tdata);
}
