/*
 * Sends the payload in an intent's "data" extra to the prognosis server on a shared pool of five
 * threads and reports the outcome to the ResultReceiver in the "receiverClass" extra.
 * onHandleIntent reads the current server address and, if it is non-null, queues
 * runQuery/processQuery on the pool. processQuery chooses by payload type: fresh positions and
 * signal-group queries are posted as JSON and their answers passed on, while GPS record lists and
 * named flags upload test-run data or start and end a test run. Receiver result codes are 0 for a
 * prognosis, 1 for a server error, 2 for a connection failure and 3 for a local failure.
 */
package de.quataro.android.ssp.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import de.quataro.android.ssp.AppConstants;
import de.quataro.android.ssp.ServerAddressStore;
import de.quataro.ssp.client.ClientPosition5;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import log.Logger;

import app.model.PredictionParser;
import app.model.NamedFlag;

import app.prognosis.HttpTransport;
import app.prognosis.HttpPrognosisClient;

import app.gps.ErrorCode;
import app.gps.SgQuery;
import app.gps.GpsRecordList;

import exceptions.ServerException;
import exceptions.ConnectionException;
import exceptions.LocalException;

/**
 * A custom intent service to query prognosis information. Prevents long-running
 * work in UI/BroadcastReceiver threads.
 * 
 */
public class PrognosisQueryService extends HttpService {

	/**
	 * Serves both as the worker name passed to the superclass and as the tag for every log line.
	 */
	private final static String logTag = PrognosisQueryService.class.getSimpleName();
	
	private HttpTransport httpClient;
	private PredictionParser responseParser;

	// Thread pool of fixed size, shared by all service instances
	static final ExecutorService executor = 
			Executors.newFixedThreadPool(5);
	
	/**
	 * The transport comes from HttpPrognosisClient.getInstance(), while each service instance
	 * creates its own parser.
	 */
	public PrognosisQueryService() {
		super(logTag);
		this.httpClient = HttpPrognosisClient.getInstance();
		this.responseParser = new PredictionParser();
	}

	/**
	 * Wird durch executor im Thread-Pool ausgefuehrt.
	 */
	private void runQuery(Intent intent, String currentServerAddress) {
		// process the intent
		processQuery(intent, currentServerAddress);
	}

	/**
	 * start is taken once before dispatch and serves both the freshness check and the request
	 * duration reported to the receiver. Each catch block returns early, so a failed request never
	 * reaches the code-0 delivery at the end.
	 */
	private void processQuery(Intent intent, String currentServerAddress) {
		boolean isSimplePrognosis = false;
		String resultStr = null;
		String actualUrl = null;
		long start = System.currentTimeMillis();

		Bundle extras = intent.getExtras();
		Object data = extras.get("data");
		try {
			if (data instanceof ClientPosition5) {
				ClientPosition5 position = (ClientPosition5) data;
				// Sende nur "frische" Positionen
				long posAge = start - position.getUtcTime();
				// Worked example: a position stamped 10 000 ms before start is sent, one stamped
				// 10 001 ms before is dropped with a warning; a timestamp later than start gives a
				// negative age and passes.
				if (posAge <= 10000L) {
					String json = ((ClientPosition5) data).toJsonString();
					// Positions are posted to the stored server address as it is, without an added
					// path.
					actualUrl = currentServerAddress;
					// Senden
					if (null != json && json.length()>0) {
						// postJson may throw the Server, Connection or Local exceptions handled
						// below.
						resultStr = this.httpClient.postJson(actualUrl, json);
						// Parse und behandle mögliche Fehlercodes innerhalb der Antwort
						ErrorCode errorCode = responseParser.parsePredictionError(resultStr);
						// An error response is reported as code 1 only, not as a prognosis below.
						if (null != errorCode) {
							Logger.info(logTag, "Serverantwort enthält Fehlercode "+errorCode.toString());
							// sende Rückmeldung dennoch mit Fehlercode
							ResultReceiver receiver = intent.getParcelableExtra("receiverClass");
							// The receiver is optional; without it an error code is only logged.
							if (null != receiver) {
								Bundle anotherBundle = new Bundle();
								anotherBundle.putString("prognosis_error", errorCode.toString());
								receiver.send(1, anotherBundle);
							}
							// Clearing the answer keeps the final block from also sending it as a
							// code-0 prognosis.
							resultStr = null;
						}
					} else {
						Logger.info(logTag, "HTTP POST Anfrage...Keine gültige Json Darstellung der Position='"+json+"'");
					}
				} else {
					Logger.warn(logTag,"Prognoseanfrage verworfen: Position hat Alter von "+posAge+" ms");
				}
			} else if (data instanceof SgQuery) {
				// Sende nur "frische" Positionen
				long posAge = start - ((SgQuery)data).getUtcTime();
				if (posAge <= 10000L) {
					String json = ((SgQuery) data).toJson();
					isSimplePrognosis = true;
					// Signal-group queries go to a sub-path of the server address and mark the
					// answer as a simple prognosis.
					actualUrl = currentServerAddress + "/predForSg";
					if (null != json && !json.isEmpty()) {
						resultStr = this.httpClient.postJson(actualUrl, json);
						// Parse und behandle mögliche Fehlercodes innerhalb der Antwort
						ErrorCode errorCode = responseParser.parsePredictionError(resultStr);
						if (null != errorCode) {
							Logger.info(logTag, "Serverantwort enthält Fehlercode "+errorCode.toString());
							// sende Rückmeldung dennoch mit Fehlercode
							ResultReceiver receiver = intent.getParcelableExtra("receiverClass");
							if (null != receiver) {
								Bundle anotherBundle = new Bundle();
								anotherBundle.putString("prognosis_error", errorCode.toString());
								receiver.send(1, anotherBundle);
							}
							resultStr = null;
						}
					} else {
						Logger.info(logTag, "Keine gültige Json Darstellung der Signalgruppen='"+json+"'");
					}
				} else {
					Logger.warn(logTag,"Prognoseaktualisierunge verworfen: Position hat Alter von "+posAge+" ms");
				}
			} else if (data instanceof GpsRecordList) {
				// Sende direkt die Positionen an den Server
				Logger.info(logTag, "Testfahrt - versende Positionen...");
				String json = ((GpsRecordList) data).toJson();
				int idx = currentServerAddress.indexOf("/position/") + 1;
				if (idx>0) {
					String testfahrtUrl = currentServerAddress.substring(0, idx) + AppConstants.POSITION_TRANSFER_PATH;
					// The server's answer is ignored and the receiver is not notified.
					this.httpClient.postJson(testfahrtUrl, json);
					Logger.info(logTag, "Testfahrt - versende Positionen...fertig");
				}
			} else if (data instanceof NamedFlag) {
				NamedFlag nf = (NamedFlag)data;
				// Signalisiere dem Server "Start" bzw. "Ende" einer Testfahrt
				Logger.info(logTag, "Testfahrt - "+(nf.isEnabled()?"starten":"beenden"));
				int idx = currentServerAddress.indexOf("/position/") + 1;
				if (idx>0) {
					// Testfahrt beginnen oder beenden
					String url = currentServerAddress.substring(0, idx) + (nf.isEnabled()?AppConstants.POSITION_BEGIN_URL:AppConstants.POSITION_END_URL) + "?uuid=" + nf.getName();
					this.httpClient.get(url);
					Logger.info(logTag, "Testfahrt - "+(nf.isEnabled()?"starten":"beenden")+"...fertig");
				}
			} else {
				Logger.warn(logTag, "Nichts zu tun?!");
			}
		} catch (ServerException e) {
			// A ServerException is reported with code 1, the same code as an error code found
			// inside a response.
			ResultReceiver receiver = intent.getParcelableExtra("receiverClass");
			if (null != receiver) {
				Bundle bundle = new Bundle();
				bundle.putString("prognosis_error", e.getStatus().toString());
				receiver.send(1, bundle);
			}
			return; // Keine Prognose verfügbar
		} catch (ConnectionException e) {
			// Connection failures use code 2 so the receiver can tell them apart from server-side
			// errors.
			ResultReceiver receiver = intent.getParcelableExtra("receiverClass");
			if (null != receiver) {
				Bundle bundle = new Bundle();
				bundle.putString("prognosis_error", e.getStatus().toString());
				receiver.send(2, bundle);
			}
			return; // Keine Prognose verfügbar
		} catch (LocalException e) {
			// Local failures use code 3.
			ResultReceiver receiver = intent.getParcelableExtra("receiverClass");
			if (null != receiver) {
				Bundle bundle = new Bundle();
				bundle.putString("prognosis_error", e.getStatus().toString());
				receiver.send(3, bundle);
			}
			return; // Keine Prognose verfügbar
		}

		// Sende Rückmeldung
		if (null!=resultStr && !resultStr.isEmpty()) {
			long end = System.currentTimeMillis();
			// Worked example: 1 500 ms is logged as slow but still delivered, while 12 000 ms or
			// more drops the answer with only a warning.
			long requestMillis = end - start;
			if (requestMillis > 1000L) {
				Logger.warn(logTag,"Transferdauer Prognose"+(isSimplePrognosis?"akt":"")+" ist > 1 Sek., ms="+requestMillis);
			}
			// Nur an die App weiterleiten, wenn die Anfrage nicht zu alt
			// ist.
			if (requestMillis < 12000L) {
				// Sende Rückmeldung
				ResultReceiver receiver = intent.getParcelableExtra("receiverClass");
				if (null != receiver) {
					Bundle anotherBundle = new Bundle();
					// The receiver gets the raw JSON answer, the simple flag and both timestamps
					// so it can judge how current the answer is.
					anotherBundle.putBoolean("prognosisSimple", isSimplePrognosis);
					anotherBundle.putString("prognosis", resultStr);
					anotherBundle.putLong("prognosisReqStartTime", start);
					anotherBundle.putLong("prognosisReqEndTime", end);
					receiver.send(0, anotherBundle);
					
					Logger.info(logTag,"Empf. Prognose versandt, ms="+requestMillis);
				}
			} else {
				Logger.warn(logTag,"Prognose"+((isSimplePrognosis)?"akt":"")+" verworfen!");
			}
		}
	}
	
	/*
	 * Verpackt die Ausführung in einen Runnable und starte ihn im Thread-Pool.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// The runnable needs this reference to call the private runQuery on the pool thread.
		final PrognosisQueryService thisService = this;
		// The address is read on the calling thread when the intent is handled, so a later change
		// does not affect work already queued.
		final String currentServerAddress = ServerAddressStore.getInstance().getServerAddress();
		if (null != currentServerAddress) {
			// onHandleIntent returns right after queueing, and at most five queries run at once
			// across all instances while the rest wait in the pool's queue.
			executor.execute(new Runnable() {
				@Override
				public void run() {
					thisService.runQuery(intent, currentServerAddress);
				}
			});
		} else {
			// With no address the intent is dropped and the receiver gets no message.
			Logger.info(logTag, "tue nix, da Server Adresse null ist");
		}
	}
}
