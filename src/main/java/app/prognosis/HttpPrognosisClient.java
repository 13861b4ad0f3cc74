/*
 * Singleton HTTP transport built on OkHttp that runs GET and POST calls over TLS 1.2 or 1.3 only
 * and returns the response body as a string. Failures are turned into ConnectionException,
 * ServerException or LocalException, each carrying a PrognosisStatus. getInstance lazily builds
 * the one instance, which holds two clients with the same 8-second connect and read timeouts. The
 * second client gzips request bodies through GzipRequestInterceptor and serves only
 * postWithMediaType; get and postJson use the plain client. All three public methods run through
 * execute, which maps HTTP status codes and IO failures to those exceptions.
 */
package app.prognosis;

import okhttp3.ConnectionSpec;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.TlsVersion;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

import app.model.PrognosisStatus;

import log.Logger;

import exceptions.ConnectionException;
import exceptions.LocalException;
import exceptions.ServerException;

public class HttpPrognosisClient implements HttpTransport
{
	public static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

	private OkHttpClient client;

	private OkHttpClient longTimeoutClient;

	private static HttpTransport instance;

	/**
	 * Uses AbstractHttpTransport's simple name, so every log line from this class appears under
	 * the tag "AbstractHttpTransport".
	 */
	private String TAG = AbstractHttpTransport.class.getSimpleName();

	private HttpPrognosisClient()
	{
		// MODERN_TLS narrowed to TLS 1.2 and 1.3; a server that cannot negotiate either fails the
		// handshake, which reaches execute as an IOException.
		ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
				.tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_3)
				.build();

		client = new OkHttpClient.Builder()
				.connectionSpecs(Collections.singletonList(spec))
				.connectTimeout(8000, TimeUnit.MILLISECONDS)
				.readTimeout(8000, TimeUnit.MILLISECONDS)
				.build();

		// Despite its name, this client has the same 8000 ms timeouts as client; it differs only
		// by compressing request bodies.
		longTimeoutClient = new OkHttpClient.Builder()
				.connectionSpecs(Collections.singletonList(spec))
				.addInterceptor(new GzipRequestInterceptor())
				.connectTimeout(8000, TimeUnit.MILLISECONDS)
				.readTimeout(8000, TimeUnit.MILLISECONDS)
				.build();


	}


	/**
	 * When isHttpMethodPost is false, the request uses the builder's default GET and ignores data
	 * and mediaType, which is why get passes nulls for both.
	 */
	private String execute(OkHttpClient httpClient, String url, String data, MediaType mediaType, boolean isHttpMethodPost) {
		String responseBody = null;
		try {
			Response response;
			if(isHttpMethodPost) {
				RequestBody requestBody = RequestBody.create(mediaType, data);
				response = httpClient.newCall(new Request.Builder()
						.url(url)
						.post(requestBody)
						.build()).execute();
			} else {
				response = httpClient.newCall(new Request.Builder()
						.url(url)
						.build()).execute();
			}
			int httpStatus = response.code();
			// Only 200 counts as success; any other code, including other 2xx codes such as 204,
			// takes the error branch.
			boolean hasError = httpStatus != 200;
			// The body is read before the status is checked, so that a 500 response's body can be
			// parsed into a status below.
			responseBody = response.body().string();
			if (hasError) {
				if (httpStatus == 500) {
					Logger.warn(TAG, "Wildfly meldet Fehler, Ergebnis=" + responseBody.trim());
					// The trimmed body must exactly match a PrognosisStatus constant name.
					// Otherwise valueOf throws IllegalArgumentException, which the Exception
					// clause turns into LocalException with ERROR_LOCAL_UNKNOWN.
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
			Logger.warn(TAG, "Fehler in HTTP Verbindung - kein Netz: " + ioException.toString() + " Nachricht: " + ioException.getMessage() + " URL=" + url);
			if (ioException instanceof UnknownHostException) {
				Logger.warn(TAG, "UnknownHostException gefangen");
			}
			if (ioException instanceof SSLException) {
				Logger.warn(TAG, "SSLException gefangen");
			}
			// Only read-side timeouts ("Read timed out", or OkHttp's "timeout") map to
			// ERROR_SERVER_NO_ANSWER. A connect timeout or any other message falls through to
			// ERROR_LOCAL_NO_CONNECTION.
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
		if (responseBody == null || responseBody.isEmpty()) {
			Logger.debug(this.TAG, "HTTP POST Ergebnis ist null oder leer");
		} else {
			// Only the log output is cut to the first 2000 characters; the caller still receives
			// the full body.
			if (responseBody.length() > 2000) {
				Logger.debug(this.TAG, "HTTP POST Ergebnis gekürzt " + responseBody.substring(0, 2000));
			} else {
				Logger.debug(this.TAG, "HTTP POST Ergebnis " + responseBody);
			}
		}
		return responseBody;
	}

	/**
	 * Synchronized so that concurrent first calls cannot build two instances.
	 */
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
		// MediaType.get throws IllegalArgumentException for a malformed type string before execute
		// runs, so that error is not wrapped into a PrognosisStatus exception.
		return execute(longTimeoutClient, url, data, MediaType.get(mediaType), true);
	}

	@Override
	public String postJson(String url, String json) {
		return execute(client, url,  json, JSON_MEDIA_TYPE, true);
	}

	static class GzipRequestInterceptor implements Interceptor {
		@Override
		public Response intercept(Interceptor.Chain chain) throws IOException {
			Request originalRequest = chain.request();
			// Requests without a body, or with any Content-Encoding header already set, pass
			// through untouched, which prevents compressing a body twice.
			if (originalRequest.body() == null || originalRequest.header("Content-Encoding") != null) {
				return chain.proceed(originalRequest);
			}

			Request compressedRequest = originalRequest.newBuilder()
					.header("Content-Encoding", "gzip")
					.method(originalRequest.method(), gzipBody(originalRequest.body()))
					.build();

			return chain.proceed(compressedRequest);
		}

		private RequestBody gzipBody(final RequestBody body) {
			return new RequestBody() {
				@Override
				public MediaType contentType() {
					return body.contentType();
				}

				@Override
				public long contentLength() {
					// An unknown length makes OkHttp send the body with chunked transfer encoding.
					return -1;  // unbekannt, da komprimiert
				}

				@Override
				public void writeTo(BufferedSink sink) throws IOException {
					BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
					body.writeTo(gzipSink);
					// Closing the gzip sink writes the gzip trailer; without it, the server would
					// receive an incomplete stream.
					gzipSink.close();
				}
			};
		}
	}
}
