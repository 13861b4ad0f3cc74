/*
 * Uploads the app's log files to a server in the background and reports the outcome in a toast.
 * The constructor reads the stored server URL and uuid from the default preferences and builds a
 * URL prefix. onPreExecute resets errorCount and shows a spinner only when that prefix is
 * non-empty. doInBackground walks the files in the app's files directory whose names contain
 * "sspandroid": it posts those modified today that have at least three lines, and it deletes older
 * ones. onPostExecute dismisses the spinner and picks a message from the sent count and
 * errorCount, which the worker and UI callbacks share.
 */
package de.quataro.android.ssp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import app.prognosis.HttpPrognosisClient;
import app.prognosis.HttpTransport;
import log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class SendLogsTask extends AsyncTask<Void, Void, Integer> {

	private static final String LOG_TAG = "SendLogsTask";
	private static String LINE_SEPARATOR = System.getProperty("line.separator", "\n");

	private ProgressDialog progressDialog;
	private Context context;
	/**
	 * Raised by hasEnoughLines on read failures and by doInBackground on failed uploads, and reset
	 * in onPreExecute, so it covers one run.
	 */
	private int errorCount;
	private String serverUrl = "";
	private HttpTransport uploader = HttpPrognosisClient.getInstance();
	private String filesDirPath = "";

	public SendLogsTask(Context context) {
		super();
		this.context = context;

		filesDirPath = context.getFilesDir().getAbsolutePath();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String uuid = prefs.getString(SettingsFragment.uuidKey, "");
		serverUrl = prefs.getString(SettingsFragment.lastKnownServerUrl, "");
		Logger.debug(LOG_TAG, "gelesene ServerURL: " + serverUrl);

		if (!serverUrl.isEmpty()) {
			// The prefix ends in "&" so doInBackground only appends "filename=..."; e.g. "base"
			// with uuid "abc" becomes "base/transferzip?uuid=abc&". An empty stored URL stays
			// empty, which every other method reads as "not configured".
			serverUrl = serverUrl + "/transferzip?uuid=" + uuid + "&";
			Logger.debug(LOG_TAG, "gesetzte ServerURL: " + serverUrl);
		}
	}

	/**
	 * Builds the upload name from the prefix and the file's last-modified time in the default time
	 * zone, giving the form prefix-yyyyMMdd-HHmmss.log.
	 */
	private String buildLogFileName(File file, String logPrefix) {
		String modifyDate;
		long lastMod = file.lastModified();
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd-HHmmss",
			Locale.getDefault());
		modifyDate = sdf2.format(new Date(lastMod));

		return logPrefix + "-" + modifyDate + ".log";
	}

	private String readFileContent(File file) throws IOException {
		StringBuilder result = new StringBuilder();

		String line = null;

		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			while ((line = reader.readLine()) != null) {
				// readLine drops line terminators, so each line is re-terminated with the platform
				// separator; a last line without a terminator gains one.
				result.append(line).append(LINE_SEPARATOR);
			}
		}

		return result.toString();
	}

	/**
	 * Returns null when the directory is empty, can't be listed or throws, otherwise a list that
	 * may be empty; callers must check both cases.
	 */
	private List listFilesContaining(String dirPath, String name) {
		List<File> files = new LinkedList<>();

		try {
			Logger.debug(LOG_TAG, "Prüfe Verzeichnis: " + dirPath);
			Logger.debug(LOG_TAG, "Suche nach: " + name);

			File dir = new File(dirPath);

			File[] filesArray = dir.listFiles();
			if (filesArray == null || filesArray.length == 0) {
				Logger.debug(LOG_TAG, "Verzeichnis ist leer!");
				return null;
			}

			Logger.debug(LOG_TAG, "Verzeichnis beinhaltet " + filesArray.length + " Dateien");

			for (File f : filesArray) {
				Logger.debug(LOG_TAG, "\t"+f.getName());
			}
			// File sorts by path, so matches are processed in name order.
			java.util.Arrays.sort(filesArray);

			for (File f : filesArray) {
				String fName = f.getName();
				// Substring match, so the name may appear anywhere, not only at the start.
				if (fName.contains(name)) {
					files.add(f);
				}
			}

			return files;
		} catch (Exception e) {
			Logger.exception(LOG_TAG, "Fehler beim Ermitteln der Dateien!", e);
		}

		return null;
	}

	/**
	 * Compares calendar days in the default time zone by formatting both times as yyyyMMdd; a file
	 * written before midnight counts as old right after it.
	 */
	private boolean isModifiedToday(File file) {
		String modifyDate;
		long lastMod = file.lastModified();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd",
			Locale.getDefault());
		modifyDate = sdf.format(new Date(lastMod));
		String currentDate = sdf.format(new Date(System
			.currentTimeMillis()));
		boolean sameDay = modifyDate.equals(currentDate);

		return sameDay;
	}

	/**
	 * Prüft, ob die Datei mindestens drei Zeilen enthält.
	 * @return true, wenn die Datei mindestens drei Zeilen enthält, sonst false
	 */
	private boolean hasEnoughLines(File file) {
		int count = 0;
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			// readLine runs before the count test, so at most four lines are read even for large
			// files.
			while (reader.readLine() != null && count < 3) {
				count++;
			}
			if (count < 3) {
				Logger.debug(LOG_TAG, "Datei " + file.getName() + " als leer erkannt, Zeilenanzahl=" + count);
				return false;
			}
		} catch (IOException e) {
			// Counts as an error only when the file is skipped for it.
			if (count < 3) {
				errorCount++;
			}
			Logger.exception(LOG_TAG, "Fehler beim Lesen der Datei " + file.getName(), e);
		}
		// An IOException after three lines were counted still yields true.
		return count >= 3;
	}

	@Override
	protected Integer doInBackground(Void... args) {
		int sentFileCount = 0;

		if (serverUrl.isEmpty()) {
			Logger.warn(LOG_TAG,
				"Server URL nicht gesetzt, wird nicht gesendet");
		} else {
			// sende die heute geänderten Logdateien zum Server, ältere werden gelöscht
			List<File> logFiles = listFilesContaining(filesDirPath, "sspandroid");
			if (logFiles != null && logFiles.size() > 0) {
				for (File file : logFiles) {
					// Older files are deleted whatever their size; today's files under three lines
					// are kept, neither sent nor deleted.
					if (isModifiedToday(file)) {
						if (hasEnoughLines(file)) {
							try {
								String fileName = buildLogFileName(file, "sspandroid");
								String fileContent = readFileContent(file);

								Logger.debug(LOG_TAG, "Sende " + fileName + "(" + fileContent.length() + " Bytes) zum Server: " + serverUrl + "filename=" + fileName);

								// A failed read or post adds to errorCount and moves on to the
								// next file; sent files are not deleted here.
								uploader.postWithMediaType(serverUrl + "filename=" + fileName, fileContent, "text/html");
								sentFileCount++;
							} catch (Exception e) {
								errorCount++;

								Logger.exception(LOG_TAG, "Fehler!", e);
							}
						}
					} else {
						String fname = file.getName();
						boolean deleted = file.delete();
						if (deleted) {
							Logger.debug(LOG_TAG, "Datei" + fname + "gelöscht");
						} else {
							Logger.error(LOG_TAG, "Fehler beim Löschen der Datei" + fname);
						}
					}
				}
			}
		}
		return sentFileCount;
	}

	/**
	 * Relies on onPreExecute having created progressDialog, even when it was never shown.
	 */
	protected void showResult(Integer result) {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		if (serverUrl.isEmpty() == false) { // Meldung nur, wenn URL gesetzt!
			Logger.debug(LOG_TAG, "Dateien versandt " + result + " erfolgreich, " + errorCount + " fehlerhaft");

			String msg = "";
			// No errors: "none found" for 0 sent, otherwise the count; with errors: one message
			// when nothing was sent, else one formatted with sent and error counts.
			if (errorCount == 0) {
				if (result == 0) {
					msg = "Keine Dateien zum Übertragen gefunden";
				} else {
					msg = context.getString(R.string.sendProtocol_filecount) + " " + result;
				}
			} else {
				if (result <= 0) {
					msg = context.getString(R.string.sendProtocol_filecount_witherror);
				} else {
					msg = context.getString(R.string.sendProtocol_filecount_anderror, result, errorCount) + " " + result;
				}
			}
			Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		showResult(result);
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getString(R.string.sendProtocol_progressMsg));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog
			.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		errorCount = 0;

		// The dialog is built in both branches so showResult can always call isShowing on it.
		if (serverUrl.isEmpty()) { // Nur wenn serverUrl definiert, dann Progress Bar zeigen!
			Logger.warn(LOG_TAG, "Server URL nicht gesetzt! Benachrichtige den Benutzer.");
			Toast.makeText(context, context.getString(R.string.sendProtocol_serverUrlMissing), Toast.LENGTH_SHORT).show();
		} else {
			progressDialog.show();
		}
	}
}
