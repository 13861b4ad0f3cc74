package app.prognosis;

import c6.a0_2;
import c6.d0_2;
import c6.k_2;
import c6.u_2;
import c6.v_2;
import c6.w_2;
import c6.y_2;
import c6.z_2;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import p6.c_2;
import p6.j_2;
import p6.n_2;

import app.model.PrognosisStatus;

import log.Logger;

import errors.ConnectionException;
import errors.LocalException;
import errors.ServerException;

public class HttpPrognosisClient implements HttpTransport
{
	public static final v_2 JSON_MEDIA_TYPE = v_2.f("application/json; charset=utf-8");

	private w_2 client;

	private w_2 longTimeoutClient;

	/**
	 * Created lazily by getInstance, which is synchronized so concurrent first calls build only
	 * one client.
	 */
	private static HttpTransport instance;

	private String TAG = AbstractHttpTransport.class.getSimpleName();

	private HttpPrognosisClient()
	{
		// Both clients accept only the TLS_1_2 and TLS_1_3 versions named in this spec.
		k_2 spec = new k_2.a_2(k_2.i)
				.i(d0_2.TLS_1_2, d0_2.TLS_1_3)
				.a();

		client = new w_2.a_2()
				.d(Collections.singletonList(spec))
				.c(8000, TimeUnit.MILLISECONDS)
				.I(8000, TimeUnit.MILLISECONDS)
				.b();

		// Same spec and 8000 ms settings as client; the only difference is the gzip interceptor.
		longTimeoutClient = new w_2.a_2()
				.d(Collections.singletonList(spec))
				.a(new GzipRequestInterceptor())
				.c(8000, TimeUnit.MILLISECONDS)
				.I(8000, TimeUnit.MILLISECONDS)
				.b();


	}


	private String execute(w_2 httpClient, String url, String data, v_2 mediaType, boolean isHttpMethodPost) {
		String responseBody = null;
		try {
			a0_2 response;
			if(isHttpMethodPost) {
				z_2 requestBody = z_2.c(mediaType, data);
				response = httpClient.t(new y_2.a_2()
						.m(url)
						.f(requestBody)
						.a()).y();
			} else {
				response = httpClient.t(new y_2.a_2()
						.m(url)
						.a()).y();
			}
			int httpStatus = response.s();
			// Only 200 counts as success; 201 or 204, for example, end in ERROR_HTTP_CODE.
			boolean hasError = httpStatus != 200;
			// The body is read before the status check so a 500 reply can carry its status name.
			responseBody = response.a().s();
			if (hasError) {
				if (httpStatus == 500) {
					Logger.warn(TAG, "Wildfly meldet Fehler, Ergebnis=" + responseBody.trim());
					// The trimmed body must match a PrognosisStatus constant name exactly;
					// otherwise valueOf throws and the Exception catch below turns that into
					// ERROR_LOCAL_UNKNOWN.
					throw new ServerException(PrognosisStatus.valueOf(responseBody.trim()));
				} else if (httpStatus == 404) {
					Logger.warn(TAG, "HTTP Fehlercode 404");
					throw new ConnectionException(PrognosisStatus.ERROR_URL_NOT_FOUND);
				} else {
					Logger.warn(TAG, "HTTP Fehlercode=" + httpStatus);
					throw new ConnectionException(PrognosisStatus.ERROR_HTTP_CODE);
				}
			}
		} catch (IOException ioException) {
			// Only the messages "Read timed out" or "timeout" map to ERROR_SERVER_NO_ANSWER; every
			// other IOException ends as ERROR_LOCAL_NO_CONNECTION.
			Logger.warn(TAG, "Fehler in HTTP Verbindung - kein Netz: " + ioException.toString() + " Nachricht: " + ioException.getMessage() + " URL=" + url);
			if (ioException instanceof UnknownHostException) {
				Logger.warn(TAG, "UnknownHostException gefangen");
			}
			if (ioException instanceof SSLException) {
				Logger.warn(TAG, "SSLException gefangen");
			}
			if (ioException instanceof SocketTimeoutException) {
				if ("connect timed out".equals(ioException.getMessage())) {
					Logger.warn(TAG, "Server konnte nicht kontaktiert werden");
				}
				if ("Read timed out".equals(ioException.getMessage()) || "timeout".equals(ioException.getMessage())) {
					Logger.warn(TAG, "Server antwortet nicht");
					throw new ConnectionException(PrognosisStatus.ERROR_SERVER_NO_ANSWER);
				} else {
					Logger.warn(TAG, "SocketTimeoutException gefangen - Ursache=" + ioException.getCause());
				}
			}
			if (ioException.getCause() != null) {
				Logger.error(TAG, "Fehler in HTTP Verbindung - Ursache " + ioException.getCause().toString(), ioException);
			}
			throw new ConnectionException(PrognosisStatus.ERROR_LOCAL_NO_CONNECTION);
		} catch (ServerException serverException) {
			// Rethrown unchanged so the generic catches below do not replace their status.
			throw serverException;
		} catch (ConnectionException connectionException) {
			throw connectionException;
		} catch (Exception exception) {
			Logger.warn(TAG, "Fehler in HTTP Verbindung " + exception.toString());
			if (exception.getCause() != null) {
				Logger.error(TAG, "Fehler in HTTP Verbindung - Ursache " + exception.getCause().toString(), exception);
			}
			throw new LocalException(PrognosisStatus.ERROR_LOCAL_UNKNOWN);
		} catch (Throwable throwable) {
			Logger.warn(TAG, "Throwable gefangen " + throwable.toString());
			if (throwable.getCause() != null) {
				Logger.error(TAG, "Fehler in HTTP Verbindung - Ursache " + throwable.getCause().toString(), throwable);
			}
			throw new LocalException(PrognosisStatus.ERROR_LOCAL_UNKNOWN);
		}
		// A null or empty body is returned as is, not as an error; the log shows at most 2000
		// characters.
		if (responseBody == null || responseBody.isEmpty()) {
			Logger.debug(this.TAG, "HTTP POST Ergebnis ist null oder leer");
		} else {
			if (responseBody.length() > 2000) {
				Logger.debug(this.TAG, "HTTP POST Ergebnis gekürzt " + responseBody.substring(0, 2000));
			} else {
				Logger.debug(this.TAG, "HTTP POST Ergebnis " + responseBody);
			}
		}
		return responseBody;
	}

	public static synchronized HttpTransport getInstance() {
		if (instance == null) {
			instance = new HttpPrognosisClient();
		}
		return instance;
	}

	@Override
	public String get(String url) {
		return execute(client, url, null, null, false);
	}

	@Override
	public String postWithMediaType(String url, String data, String mediaType) {
		// Only this method goes through GzipRequestInterceptor.
		return execute(longTimeoutClient, url, data, v_2.f(mediaType), true);
	}

	@Override
	public String postJson(String url, String json) {
		return execute(client, url,  json, JSON_MEDIA_TYPE, true);
	}

	static class GzipRequestInterceptor implements u_2 {
		@Override
		public a0_2 a(u_2.a_2 chain) {
			y_2 originalRequest = chain.b();
			// Requests without a body, or already carrying Content-Encoding, pass through
			// untouched, so nothing is compressed twice.
			if (originalRequest.a() == null || originalRequest.d("Content-Encoding") != null) {
				return chain.a(originalRequest);
			}

			y_2 compressedRequest = originalRequest.h()
					.c("Content-Encoding", "gzip")
					.e(originalRequest.g(), gzipBody(originalRequest.a()))
					.a();

			return chain.a(compressedRequest);
		}

		private z_2 gzipBody(final z_2 body) {
			return new z_2() {
				@Override
				public v_2 b() {
					return body.b();
				}

				@Override
				public long a() {
					return -1;  // unbekannt, da komprimiert
				}

				@Override
				public void f(c_2 sink) {
					c_2 gzipSink = n_2.a(new j_2(sink));
					body.f(gzipSink);
					gzipSink.close();
				}
			};
		}
	}
}
