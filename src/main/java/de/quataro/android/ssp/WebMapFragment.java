package de.quataro.android.ssp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import app.achievement.EventRecorder;
import app.achievement2.AchievementType;
import app.gps.GpsRecord;
import app.gps.KeyUuidQuery;
import app.prognosis.HttpPrognosisClient;
import app.prognosis.HttpTransport;

import de.quataro.android.ssp.service.GeoPositionService;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import log.Logger;

/**
 * Fragment which displays the map.
 * 
 */
public class WebMapFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {
  /**
   * Tag passed to every Logger call in this class and, through getLogTag(), in the inner task and
   * handler.
   */
  private static final String LOG_TAG = "WebMapFragment";
  private static boolean DEBUG = true;
  private WebView webView;
  private int screenHeight;
  private String language;
  /**
   * Static so the service and the inner classes reach the same handler. It is created in onCreate and
   * set to null in onDestroy, so callers must expect null.
   */
  private static Handler handler;
  private boolean bound;
  /**
   * Set in onServiceConnected and kept across fragment instances.
   */
  private static GeoPositionService.GeoPositionBinder geoBinder;
  private static String baseUrl;
  private static boolean maintenance;
  private String preferenceValue;
  private String storedKey;
  private boolean visible;
  private boolean paused;
  private static String serviceUrl;
  private String encodedLogo;
  private String htmlContent;
  private String htmlHead = "<!DOCTYPE html><html lang=\"";
  private String htmlBodyStart = "\"><head><meta charset=\"utf-8\"/><meta " + "name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"/></head><body" + " style=\"background-color: #272727; font-family: sans-serif; color: #1EC83C; font-size: "
      + "large; text-align: center;\"><h2 style=\"padding:1.0cm;padding-top:1cm\">";
  private String htmlHeadingEnd = "</h2>";
  private String htmlSubheadingStart = "<h3 style=\"color: #c4c4c4;\">";
  private String htmlFooter = "</h3></body></html>";
  private String htmlImagePrefix = "<img src=\"data:image/png;base64,";
  private String htmlImageSuffix = "\" width=\"96\" height=\"96\" />";

  /**
   * Time of the last accepted location update in milliseconds. 0 means none yet; MapHandler
   * ignores single fixes that arrive within 10 s of it.
   */
  private AtomicLong lastUpdate = new AtomicLong(0L);
  /**
   * Raised just before a map URL is loaded. onPageFinished clears it and sends setDim once, so
   * later page finishes do not resend the dimension.
   */
  private AtomicBoolean dimensionPending = new AtomicBoolean();
  /**
   * Once true, bindGeoService no longer replaces the map with the "map is loading" page.
   */
  private AtomicBoolean mapShown = new AtomicBoolean();
  /**
   * Reset to false before each MapLoadTask and set by its background query. loadMap loads nothing
   * unless it is true.
   */
  private AtomicBoolean queryOk = new AtomicBoolean();
  static boolean isDebug() {
    return DEBUG;
  }

  static Handler getHandler() {
    return handler;
  }

  static HttpTransport getRestClient(WebMapFragment fragment) {
    return fragment.restClient;
  }

  static AtomicBoolean getDimensionPending(WebMapFragment fragment) {
    return fragment.dimensionPending;
  }

  static WebView getWebView(WebMapFragment fragment) {
    return fragment.webView;
  }

  static void refreshPage(WebMapFragment fragment, boolean inMaintenance) {
    fragment.loadMapPage(inMaintenance);
    return;
  }

  static boolean restUrlChanged(WebMapFragment fragment) {
    return fragment.updateRestUrl();
  }

  static GeoPositionService.GeoPositionBinder getGeoBinder() {
    return geoBinder;
  }

  static void setGeoBinder(GeoPositionService.GeoPositionBinder binder) {
    geoBinder = binder;
  }

  static String getBaseUrl() {
    return baseUrl;
  }

  static AtomicBoolean getMapShown(WebMapFragment fragment) {
    return fragment.mapShown;
  }

  static AtomicLong getLastUpdate(WebMapFragment fragment) {
    return fragment.lastUpdate;
  }

  static String getServiceUrl() {
    return serviceUrl;
  }

  static AtomicBoolean getQueryOk(WebMapFragment fragment) {
    return fragment.queryOk;
  }

  static int getScreenHeight(WebMapFragment fragment) {
    return fragment.screenHeight;
  }

  static boolean isMaintenance() {
    return maintenance;
  }

  static String getLogTag() {
    return LOG_TAG;
  }

  static String getPreferenceValue(WebMapFragment fragment) {
    return fragment.preferenceValue;
  }
  
  private HttpTransport restClient = HttpPrognosisClient.getInstance();

  /**
   * Connects the GPS service. A handler is registered for notification of
   * location changes. If the map is not already being displayed due to a
   * previous location change showing an "outside prognosis area" page is
   * initiated.
   */
  private void bindGeoService() {
    // The bound flag keeps repeated calls from onStart and becomeVisible from binding twice. It is
    // set even when bindService returns false.
    if (!bound) {
      Intent bindIntent = new Intent(getActivity(), GeoPositionService.class);
      boolean connected = getActivity().bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
      // Shows a placeholder page until the first map URL has been loaded.
      if (!(mapShown.get())) {
        loadMapPage(false);
      }

      Logger.info(LOG_TAG, "Registrieren für Positionsänderungen " + connected);
      bound = true;
    }
  }

  /**
   * Unbinds geo services. The handler is removed from pending callbacks.
   */
  private void unbindGeoService() {
    if (bound) {
      Logger.info(LOG_TAG, "De-Registrieren für Positionsänderungen");
      // The handler is null after onDestroy. Passing null removes every pending callback and message.
      if (handler != null) {
        handler.removeCallbacksAndMessages(null);
      }

      getActivity().unbindService(serviceConnection);
      // Detaches the handler so the service stops posting locations to this fragment. Without a
      // connection so far there is no binder yet.
      if (geoBinder != null) {
        geoBinder.setWebviewHandler(null);
      }
      bound = false;
    }
  }

  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      Logger.debug(LOG_TAG, "Verbindung zum Geopositionsdienst aufgebaut " + className.getShortClassName());
      // The service forwards location messages to whatever handler it holds, so the handler is
      // handed over on every connect.
      geoBinder = (GeoPositionService.GeoPositionBinder) service;
      geoBinder.setWebviewHandler(handler);
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      Logger.debug(LOG_TAG, "Verbindung zum Geopositionsdienst abgebaut");
    }
  };

  /**
   * With no server address, a static asset page chosen by orientation and locale is shown.
   * Otherwise an inline HTML page shows either the maintenance or the loading text.
   */
  private void loadMapPage(boolean inMaintenance) {
    boolean outsidePrognosisArea = false;
    if ((ServerAddressStore.getInstance().getServerAddress()) == null) {
      outsidePrognosisArea = true;
    }

    if (!outsidePrognosisArea) {
      Logger.info(LOG_TAG, "Seite 'Karte wird geladen' anzeigen");
      // The logo is encoded once per fragment and reused for later pages.
      if (encodedLogo == null) {
        //@formatter:off
        Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.trafficpilotlogo)).getBitmap();
        //@formatter:on
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] byteArray = baos.toByteArray();
        encodedLogo = Base64.encodeToString(byteArray, Base64.DEFAULT);
      }
      //@formatter:off
      htmlContent = htmlHead + language + htmlBodyStart +
          (inMaintenance ? getResources().getString(R.string.htmlmaintainanceon) : getResources().getString(R.string.htmlmapisloading)) + htmlHeadingEnd +
          htmlImagePrefix + encodedLogo + htmlImageSuffix;
      // htmlFooter also closes the h3 opened by the subheading. Without a city, only body and html
      // are closed.
      if (AppConstants.currentCity != null) {
        htmlContent += htmlSubheadingStart + getResources().getString(R.string.htmlprognosisarea) + " " + AppConstants.currentCity.getLabel() + htmlFooter;
      } else {
        htmlContent += "</body></html>";
      }
      
      webView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null);
      //@formatter:on
    } else {
      Logger.info(LOG_TAG, "Seite 'Karte wird angezeigt, sobald Prognosegebiet erreicht ist' anzeigen");
      if (getContext() != null && getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        // Only locale strings with a country part such as de_DE match. A plain "de" locale gets
        // the English page.
        if (Locale.getDefault().toString().startsWith("de_"))
          webView.loadUrl("file:///android_asset/static1_breit_de.htm");
        else
          webView.loadUrl("file:///android_asset/static1_breit_en.htm");
      } else {
        if (Locale.getDefault().toString().startsWith("de_"))
          webView.loadUrl("file:///android_asset/static1_hoch_de.htm");
        else
          webView.loadUrl("file:///android_asset/static1_hoch_en.htm");
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    Logger.info(LOG_TAG, "Erzeuge Sicht");
    View rootView = inflater.inflate(R.layout.ssp_webview_fragment, container, false);
    webView = (WebView) rootView.findViewById(R.id.webview);
    webView.getSettings().setSafeBrowsingEnabled(false);
    webView.getSettings().setAllowContentAccess(false);
    webView.getSettings().setAllowFileAccess(false);
    // JavaScript is required because setDim, moveOwnPosition and moveOwnPositions are sent as
    // javascript: URLs.
    webView.getSettings().setJavaScriptEnabled(true);
    DisplayMetrics metrics = new DisplayMetrics();

    WindowManager wm = (WindowManager) (rootView.getContext().getSystemService(Context.WINDOW_SERVICE));
    //@formatter:off
    Display display = wm.getDefaultDisplay();
    //@formatter:on

    display.getMetrics(metrics);
    Logger.info(LOG_TAG, "Bildschirmdimension: " + metrics.widthPixels + ";" + metrics.heightPixels);
    // Used as the divisor of the setDim ratio in onPageFinished.
    screenHeight = metrics.heightPixels;
    //@formatter:off
    language = Locale.getDefault().getLanguage();
    // Goes into the lang attribute of the generated page. Anything other than a two-letter code
    // falls back to "de".
    if (language == null || language.length() != 2) {
      language = "de";
    }
    String htmloutside = getResources().getString(R.string.htmloutsideprognosisarea);
    if (htmloutside.contains("-ss-")) {
      htmloutside.replace("-ss-", "&szlig;");
    }
    //@formatter:on

    baseUrl = null;
    //@formatter:off
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Logger.info(LOG_TAG, "Laden begonnen");
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Logger.info(LOG_TAG, "Fehler " + description);
      } 
      
      @Override
      public void onPageFinished(WebView view, String url) {
        Logger.info(LOG_TAG, "Laden beendet");
        // Only the page load started by loadMap raises this flag. A javascript: call or a
        // placeholder page does not resend the ratio.
        if (getDimensionPending(WebMapFragment.this).get()) {
          getDimensionPending(WebMapFragment.this).set(false);
          StringBuilder builder = new StringBuilder();
          // Javascript-Aufruf (javascript:setDim(1.5)) mit dem Quotienten
          // Kartenfensterhöhe zu Bildschirmhöhe, damit Karte richtig
          // angezeigt wird
          float teiler = ((float) AppConstants.actionBarHeight.get()) / (float) getScreenHeight(WebMapFragment.this);
          builder.append("javascript:setDim(").append(Float.toString(teiler)).append(")");
          Logger.debug(LOG_TAG, "Sende Bildschirmparameter: " + AppConstants.actionBarHeight.get() + "/" + getScreenHeight(WebMapFragment.this) + "=" + builder.toString());
          getWebView(WebMapFragment.this).loadUrl(builder.toString());
          // Counted each time a map page finishes loading with the flag raised.
          EventRecorder.getInstance().recordEvent(AchievementType.MAP);
        }
      }
    });
    //@formatter:on
    return rootView;
  }

  /**
   * Deletes the Handler.
   */
  @Override
  public void onDestroy() {
    Logger.info(LOG_TAG, "onDestroy() aufgerufen");
    // Clears the static handler so it is not reused; unbindGeoService already checks for null.
    handler = null;
    webView.destroy();
    super.onDestroy();
  }

  /**
   * Binds the GPS service.
   */
  @Override
  public void onStart() {
    Logger.info(LOG_TAG, "onStart() aufgerufen, sichtbar=" + visible + " angehalten=" + paused);
    super.onStart();
    // Binds only while the fragment is visible; becomeVisible binds later otherwise.
    if (visible) {
      bindGeoService();
    }

    // Resumes the WebView only if onStop paused it.
    if (paused) {
      webView.onResume();
      paused = false;
    }
  }

  /**
   * Unbinds the GPS service.
   */
  @Override
  public void onStop() {
    Logger.info(LOG_TAG, "onStop() aufgerufen, sichtbar=" + visible + " angehalten=" + paused);
    // Unbinds regardless of visibility; unbindGeoService itself does nothing if nothing is bound.
    unbindGeoService();
    webView.onPause();
    paused = true;
    super.onStop();
  }

  /**
   * Enables or disables maintenance mode.
   * 
   * @param inMaintenance
   *          true if the app goes into maintenance mode, false if it comes out
   */
  public void setMaintenance(boolean inMaintenance) {
    // A static flag read by MapHandler. While it is on, every message redraws the maintenance page
    // and location data is ignored.
    maintenance = inMaintenance;
    Logger.info(LOG_TAG, "Wartung=" + (maintenance ? "Ein" : "Aus"));
  }

  /**
   * Called when a Shared Preference is changed. If the key changes, the base
   * URL is reset so that it is determined again.
   * 
   * @param preferences
   *          the preferences object
   * @param key
   *          the changed key
   */
  @Override
  public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
    //@formatter:off
    if (key.equals(SettingsFragment.uuidKey)) {
      // The new value is used in the key query of the next map request.
      preferenceValue = preferences.getString(SettingsFragment.uuidKey, "");
      Logger.info(LOG_TAG, "Einstellung " + SettingsFragment.uuidKey + " aktualisiert auf " + preferenceValue);
    }

    if (key.equals(SettingsFragment.prognosisKey)) {
      try {
        // Blocks the calling thread for 200 ms before the stored key is compared.
        Thread.sleep(200);
      } catch (InterruptedException e) {
        // nothing to do
      }
      // storedKey is compared with DEFAULT_CODE, not with the changed preference. Clearing baseUrl
      // makes the next location re-run the map query.
      if (!AppConstants.DEFAULT_CODE.equals(storedKey)) {
        storedKey = AppConstants.DEFAULT_CODE;
        baseUrl = null;
      }
    }
    //@formatter:on
  }

  /**
   * Connects to the GPS service if the fragment is made visible.
   */
  public void becomeVisible() {
    visible = true;
    bindGeoService();
  }

  /**
   * Disconnects from the GPS service if the fragment is not visible.
   */
  public void becomeHidden() {
    visible = false;
    unbindGeoService();
  }

  /**
   * Creates a new handler instance.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The handler must exist before bindGeoService passes it to the service on connect.
    handler = new MapHandler(this);
    //@formatter:off
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
    preferenceValue = preferences.getString(SettingsFragment.uuidKey, "");
    storedKey = preferences.getString(SettingsFragment.prognosisKey, "");
    preferences.registerOnSharedPreferenceChangeListener(this);
    //@formatter:on
  }

  /**
   * Returns true when baseUrl changes, including when it is cleared because no server address is
   * set.
   */
  private boolean updateRestUrl() {
    //@formatter:off
    String addr = ServerAddressStore.getInstance().getServerAddress();
    if (addr != null) {
      // index > 0 ignores "rest" at the very start. An address without "rest" leaves both URLs
      // unchanged and returns false.
      int index = addr.indexOf("rest");
      if (index > 0) {
        String newServiceUrl = addr.substring(0, index + 4) + AppConstants.MAP_QUERY_PATH;
        String newBaseUrl = addr.substring(0, index) + "?standort=";
        //@formatter:on
        if (baseUrl == null || !baseUrl.equals(newBaseUrl)) {
          baseUrl = newBaseUrl;
          serviceUrl = newServiceUrl;
          return true;
        }
      }
    } else if (baseUrl != null) {
      baseUrl = null;
      return true;
    }

    return false;
  }

  /**
   * A query is sent to the server with the new coordinates received via
   * location update. The returned test field is then appended to the map URL,
   * which is loaded afterwards.
   */
  public class MapLoadTask extends AsyncTask {
    float lon;
    float lat;
    WebMapFragment owner;
    String baseUrl;
    String settingValue;
    boolean fromGps;

    /**
     * Constructor storing the coordinates and the server base URL.
     * 
     * @param owner
     *          the outer class instance
     * @param lon
     *          the longitude of the first coordinate
     * @param lat
     *          the latitude of the first coordinate
     * @param baseUrl
     *          the base REST service URL of the server
     * @param settingValue
     *          the key query in JSON format
     * @param fromGps
     *          true if three coordinates were received
     */
    public MapLoadTask(WebMapFragment owner, float lon, float lat, String baseUrl, String settingValue, boolean fromGps) {
      this.owner = owner;
      this.lon = lon;
      this.lat = lat;
      this.baseUrl = baseUrl;
      this.settingValue = settingValue;
      this.fromGps = fromGps;
    }

    @Override
    protected void onPostExecute(Object result) {
      loadMap((String) result);
    }

    /**
     * This method runs in a separate thread and sends a query with the
     * coordinates to the server. 
     */
    @Override
    protected Object doInBackground(Object[] arguments) {
      Void[] params = (Void[]) arguments;
      // The arguments are unused; only the fields set in the constructor matter.
      return queryTestField(params);
    }

    // see super.doInBackground(Object...)
    protected String queryTestField(Void... params) {
      //@formatter:off
      Logger.debug(getLogTag(), "Testfeldabfrage an " + getServiceUrl() + " Schlüssel=" + AppConstants.DEFAULT_CODE);
      //@formatter:on
      String ret = "";
      // Any exception yields an empty test field and queryOk false, so loadMap skips loading.
      try {
        //@formatter:off
        ret = getRestClient(WebMapFragment.this).postJson(getServiceUrl(), settingValue);
        //@formatter:on
        getQueryOk(owner).set(true);
      } catch (Exception e) {
        //@formatter:off
        Logger.debug(getLogTag(), "Testfeldabfrage liefert Ausnahme=" + e);
        //@formatter:on
        getQueryOk(owner).set(false);
      }
      Logger.debug(getLogTag(), "Testfeld=" + ret);
      return ret;
    }

    /**
     * Called in the UI thread after executing network communication. The map is
     * then loaded and shown.
     * 
     * @param testField
     *          the data in REST format received from the server
     */
    protected void loadMap(String testField) {
      if (getQueryOk(owner).get()) {
        StringBuilder builder = new StringBuilder();
        // Example: the base URL + "13.4;52.5&tf=" + the test field, with longitude before
        // latitude.
        builder.append(getBaseUrl()).append(Float.toString(lon)).append(";").append(Float.toString(lat)).append("&tf=").append(testField);

        if (isDebug()) {
          Logger.trace(getLogTag(), "Karte laden " + (fromGps ? "3" : "1") + " Kooordinate(n) " + builder.toString());
        }

        // Must be set before loadUrl so that onPageFinished sends setDim for this page.
        getDimensionPending(owner).set(true);
        getWebView(owner).loadUrl(builder.toString());
        getMapShown(owner).set(true);
        // GPS-triple updates set lastUpdate in MapHandler when they arrive.
        if (!fromGps) {
          getLastUpdate(owner).set(System.currentTimeMillis());
        }
      }
    }
  }

  /**
   * This handler is installed in the geo service and receives messages with new
   * locations, which are loaded into the web view.
   */
  public class MapHandler extends Handler {
    /**
     * Weak reference so that queued messages do not keep a destroyed fragment alive.
     */
    private WeakReference ownerRef;

    MapHandler(WebMapFragment fragment) {
      ownerRef = new WeakReference(fragment);
    }

    /**
     * Loads a new page if a query yields a result URL, otherwise a page saying
     * that the user is out of the prognosis area. If the page is already
     * displayed the new coordinates are sent to the Javascript API.
     * 
     * @param message
     *          a message with a location embedded
     */
    @Override
    public void handleMessage(Message message) {
      //@formatter:off
      if (isMaintenance()) {
        refreshPage(WebMapFragment.this, true);
      } else {
        WebMapFragment fragment = (WebMapFragment)ownerRef.get();
        Bundle data = message.getData();
        // Messages are dropped once the fragment has been collected.
        if (data == null || fragment == null) {
          return;
        }

        // single location
        if (message.what == 7) {
          Location loc = (Location) data.get("location");
          if (loc != null) {
            float lon = (float) loc.getLongitude();
            float lat = (float) loc.getLatitude();
            // Single fixes are throttled to one per 10 s. A three-location message also resets the
            // timer.
            if (getLastUpdate(fragment).get() == 0L ||  (System.currentTimeMillis() - getLastUpdate(fragment).get()) > 10000L) {
              // If the URLs changed, either the asset page is shown (no server) or a fresh map
              // query starts. Otherwise only the marker moves.
              if (restUrlChanged(fragment)) {
                if (getBaseUrl() == null) {
                  if (getContext() != null && getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (Locale.getDefault().toString().startsWith("de_"))
                      getWebView(WebMapFragment.this).loadUrl("file:///android_asset/static1_breit_de.htm");
                    else
                      getWebView(WebMapFragment.this).loadUrl("file:///android_asset/static1_breit_en.htm");
                  } else {
                    if (Locale.getDefault().toString().startsWith("de_"))
                      getWebView(WebMapFragment.this).loadUrl("file:///android_asset/static1_hoch_de.htm");
                    else
                      getWebView(WebMapFragment.this).loadUrl("file:///android_asset/static1_hoch_en.htm");
                  }
                } else {
                  // Cleared so that a stale true from an earlier query cannot load a map for this
                  // one.
                  getQueryOk(fragment).set(false);
                  (new MapLoadTask(fragment, lon, lat, getServiceUrl(), new KeyUuidQuery(AppConstants.DEFAULT_CODE, getPreferenceValue(WebMapFragment.this)).toJson(), false)).execute(new Void[0]);
                } 
              } else if (getBaseUrl() != null) {
                StringBuilder builder = new StringBuilder();
                // Example: javascript:moveOwnPosition(13.4,52.5), longitude first.
                builder.append("javascript:moveOwnPosition(").append(Float.toString(lon)).append(",").append(Float.toString(lat)).append(")");
                if (isDebug()) {
                  Logger.trace(getLogTag(), "Javascript: " + builder.toString());
                }
                getWebView(fragment).loadUrl(builder.toString());
              }
            }
          }
        }

        // three locations
        if (message.what == 8) {
          GpsRecord loc1 = (GpsRecord) data.getSerializable("location1");
          GpsRecord loc2 = (GpsRecord) data.getSerializable("location2");
          GpsRecord loc3 = (GpsRecord) data.getSerializable("location3");
          if (loc1 != null && loc2 != null && loc3 != null) {
            getLastUpdate(fragment).set(System.currentTimeMillis());
            if (restUrlChanged(fragment)) {
              if (getBaseUrl() == null) {
                if (getContext() != null && getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                  if (Locale.getDefault().toString().startsWith("de_"))
                    getWebView(WebMapFragment.this).loadUrl("file:///android_asset/static1_breit_de.htm");
                  else
                    getWebView(WebMapFragment.this).loadUrl("file:///android_asset/static1_breit_en.htm");
                } else {
                  if (Locale.getDefault().toString().startsWith("de_"))
                    getWebView(WebMapFragment.this).loadUrl("file:///android_asset/static1_hoch_de.htm");
                  else
                    getWebView(WebMapFragment.this).loadUrl("file:///android_asset/static1_hoch_en.htm");
                }
              } else {
                getQueryOk(fragment).set(false);
                (new MapLoadTask(fragment, (float) loc1.getLongitude(), (float) loc1.getLatitude(), getServiceUrl(), 
                    new KeyUuidQuery(AppConstants.DEFAULT_CODE, getPreferenceValue(WebMapFragment.this)).toJson(), true)).execute(new Void[0]);
              } 
            } else if (getBaseUrl() != null) {
               StringBuilder builder = new StringBuilder();
               // Doubles keep full precision here, unlike the float single-fix path. Each pair is
               // longitude then latitude.
               builder.append("javascript:moveOwnPositions(").append(Double.toString(loc1.getLongitude())).append(",").append(Double.toString(loc1.getLatitude()))
               .append(",").append(Double.toString(loc2.getLongitude())).append(",").append(Double.toString(loc2.getLatitude()))
               .append(",").append(Double.toString(loc3.getLongitude())).append(",").append(Double.toString(loc3.getLatitude())).append(")");
              if (isDebug()) {
                Logger.trace(getLogTag(), "Javascript: " + builder.toString());
              }
              
              getWebView(fragment).loadUrl(builder.toString());
            }
          }
        }
      } 
      //@formatter:on
    }
  }
}
