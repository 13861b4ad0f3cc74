/*
 * Runs a render loop that keeps the shown speed, the distance to the next stop line and the
 * traffic-light prognoses current, and draws them each frame onto a SurfaceHolder canvas. Packets
 * enter through applyPredictions, which drops them, parks them in the shared ForecastManager
 * singleton as a cached response, or merges them through mergePredictions; GPS fixes enter through
 * updateLocation and become a smoothed, frame-interpolated speed in updateSpeed. Each pass of
 * run() updates speed, may merge a cached response, advances the crossing state in
 * updateCrossingState, copies the store's lists into a PrognosisOverlay under the store's write
 * lock and draws that snapshot with drawFrame after releasing it. The running flag is guarded by
 * frameLock and the GPS fields by gpsLock, and setRunning(true) followed by wakeUp() resumes a
 * loop parked in wait().
 */
package app.guidance;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import app.achievement.EventRecorder;
import app.achievement2.AchievementType;
import app.cyvezo.SpeechOutput;
import app.model.AppData;
import app.model.LockGuard;
import app.model.Prognosis;
import app.model.PrognosisItem;
import app.model.PrognosisKind;
import app.model.PrognosisOverlay;
import app.model.TurnDirection;
import app.model.TurnLane;

import de.quataro.android.ssp.AppConstants;
import de.quataro.android.ssp.MainActivity;
import de.quataro.android.ssp.R;
import de.quataro.android.ssp.SettingsFragment;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import log.Logger;

import trip.TripData;
import trip.TripRecorder;

/**
 * Zeichnet die aktuelle Prognose-Ansicht zusammen mit den anderen Elementen (Pfeile, Grünband, Tacho) auf die
 * Oberfläche.
 */
public class PredictionViewThread extends Thread implements SharedPreferences.OnSharedPreferenceChangeListener {

	// ##################################################################################################################
	// Konstanten
	// ##################################################################################################################

	private static float minDistance = -20; // minimale negative Entfernung von der Haltelinie, ab der Prognosen
											// entfernt werden

	public static float defaultMinDistance = -10;
	private final boolean enabled = true;
	private final float maxDistance = 200f;
	private final float maxTakeoverDistance = 150f;

	/**
	 * Formats with at most one decimal place and no trailing zero, so 12345 m divided by 1000
	 * shows as 12.3 and 4.0 shows as 4.
	 */
	private static DecimalFormat decimalFormat = new DecimalFormat("#.#");

	// ##################################################################################################################
	// Felder
	// ##################################################################################################################

	private Context context; // Referenz auf Context-Objekt der MainActivity
	/**
	 * The constructor requests RGBA_8888 on this holder; run() locks its canvas once per frame
	 * inside canvasLock and posts it in a finally block.
	 */
	private SurfaceHolder surfaceHolder; // Surface holder that can access the physical surface
	/**
	 * Read and written only inside synchronized(frameLock); while false, run() skips all work and
	 * parks in frameLock.wait() until wakeUp() notifies it.
	 */
	private boolean running; // soll der Thread zeichnen?
	/**
	 * Stays null until setRenderer; while null, run() builds no overlay, so drawFrame paints only
	 * the background. setBikeMode calls it without a null check, so a mode change needs
	 * setRenderer first.
	 */
	private GuidanceView renderer; // reference to the Cyvezo display
	/**
	 * Created as a PredictionLayout in the constructor; its getters supply the values this class
	 * uses as colours, grid sizes, pixel offsets and speed thresholds.
	 */
	private OverlayRenderer scene; // Layout, das zum Zeichnen des Grünbandes verwendet wird
	/**
	 * Accessed through synchronized methods; when true, drawFrame adds grid, cursor and
	 * information text on top of the guidance view.
	 */
	private boolean debugOutput = false; // ist Debugausgabe aktiviert?
	/**
	 * Passed unchanged into every PrognosisOverlay built by run().
	 */
	private boolean showSignalGroups = false; // sollen SGs gezeichnet werden?
	/**
	 * Only changes the colour initDrawing gives distanceTextPaint; setNightMode also clears
	 * drawingInitialized so that colour is rebuilt.
	 */
	private boolean nightMode = false; // Nachtmodus (Farben) aktiviert?
	/**
	 * Liste der Bildzahlen der letzten Sekunden, mit denen die aktuelle Bildrate berechnet wird
	 */
	private LinkedList frameTimes = new LinkedList();
	/**
	 * Frames per second, averaged by run() over up to five one-second counts. It sizes the
	 * half-second speed interpolation in updateSpeed and the refresh cycle of the nearest distance
	 * in drawSpeedometer.
	 */
	private int frameRate = 1; // Bildrate, initialisieren mit 1 fps
	/**
	 * sceneBitmap is recreated in drawFrame whenever the scene had to be re-enabled; shadowBitmap
	 * is decoded from resources in initDrawing.
	 */
	private Bitmap sceneBitmap, // Bitmap für die Hervorhebung in der Kreuzung
		shadowBitmap; // Bitmap für den oberen Schatten
	/**
	 * The two toggle rectangles are built once, on the first speedometer draw, in screen
	 * coordinates for handleTouch; until then touches on those areas do nothing.
	 */
	private Rect shadowSrcRect, // Quellrechteck für Schattenbild
		bikeToggleBounds, // Schaltfläche zum Umschalten Auto/Fahrrad
		lineBounds, // Abmessungen des Standardtextes
		simToggleBounds; // Schaltfläche zum Umschalten der Simulationsgeschwindigkeit
	/**
	 * Spans the full scene width between two and four cell heights below the scene's top offset.
	 */
	private RectF shadowDstRect; // Zielrechteck für obere Schattendarstellung
	/**
	 * Cleared by setNightMode, so the next drawFrame rebuilds paints, sizes, bitmap and icons.
	 */
	private boolean drawingInitialized; // initDrawing() muss mindestens einmal vor dem Zeichnen aufgerufen werden
	/**
	 * speed is the interpolated value handed to the renderer and set directly by setSimulatedSpeed
	 * in simulation mode; speedLimit is −1 for none and otherwise comes from each merged packet;
	 * the offsets and draw sizes describe the speedometer panel computed by initDrawing.
	 */
	private float
		speed = 0, // aktuelle Geschwindigkeit in m/s
		lastSmoothedSpeed = 0, // zuletzt geglättete Geschwindigkeit
		speedDelta, // Differenz zwischen geglätteter und aktueller Geschwindigkeit
		overSpeed, speedLimit = -1, // Richtgeschwindigkeit
		topOffset = 0,
		leftOffset = 0,
		drawWidth, // die Breite des verwendeten Abschnitts im Zeichenfenster
		drawHeight, // die Höhe des verwendeten Abschnitts im Zeichenfenster
		nearestDistance = 0, // Abstand zur nächsten Haltelinie
		bigTextSize = 0, smallTextSize = 0; // Schriftgrößen der Tachoansicht
	/**
	 * Metres travelled inside a crossing before it counts as left; starts as the renderer's
	 * default, is replaced by the nearest prognosis's priority on entry and is cut to 5 m at high
	 * entry speed.
	 */
	private float crossingSize;
	/**
	 * LSA der Kreuzung, die aktuell überfahren wird
	 */
	private String currentLsa;
	/**
	 * Counts consecutive fixes above the tolerated limit; any fix below resets it, and run()
	 * signals over-speed from two consecutive fixes on.
	 */
	private int overSpeedCount = 0; // Anzahl Positionen, bei denen die Richtgeschwindigkeit überschritten wurde
	/**
	 * Incremented only on frames with a positive GPS speed; every 20th such frame writes one
	 * diagnostic line.
	 */
	private int logCounter;
	/**
	 * speedHistory holds raw GPS speeds, floored to 0 at or below 0.25 m/s once two fixes exist,
	 * trimmed to the newest three by smoothSpeed; its last entry is what getCurrentSpeed reports
	 * outside simulation. speedSteps holds pending per-frame increments.
	 */
	private LinkedList speedHistory = new LinkedList(), // Liste zuletzt gemessener Geschwindigkeiten
		speedSteps = new LinkedList(); // Geschwindigkeitsänderungsschritte pro Bild
	private int
		frameCount, // Zähler für Bilder seit letzter Bildratenberechnung
		frameIndex = 0; // Bildindex
	/**
	 * frameLock guards running and is also the monitor run() waits on; canvasLock wraps the lock,
	 * draw and post of each frame.
	 */
	private final Object
		frameLock = new Object(), // Synchronisation des running-Zustands
		canvasLock = new Object(); // für den Zugriff auf die Zeichenoberfläche

	/**
	 * accelerationHistory is smoothed with the same three weights as speeds.
	 */
	private LinkedList accelerationHistory = new LinkedList(), // Liste zuletzt berechneter Beschleunigungen
		turnQueue = new LinkedList();
	/**
	 * Elapsed-realtime stamp of the last applyPredictions or onForecastUpdate call; run() clears
	 * all prognoses once it is more than 12 s old outside simulation.
	 */
	public AtomicLong lastForecastTime = new AtomicLong();
	/**
	 * location and previousLocation change only under gpsLock in updateLocation; crossingLocation
	 * is set when a crossing is entered and cleared when it is left, and while set
	 * applyPredictions checks incoming packets against it.
	 */
	private Location location, previousLocation, crossingLocation;
	/**
	 * Holds the stop-line distance at entry; applyPredictions later overwrites it with the flat
	 * distance from the entry point minus 5 m.
	 */
	private float crossingDistance;
	/**
	 * Entfernung in der Kreuzung nach Überfahren der Haltelinie
	 */
	private float distanceInCrossing;
	/**
	 * crossingSgUid and crossingLsa are taken from the nearest level-0 prognosis at entry, so
	 * applyPredictions can tell packets for the light being crossed from packets for the next one.
	 */
	private String lastRecordedSg, crossingSgUid, crossingLsa;
	/**
	 * Singleton shared with the rest of the app; every block here that edits its lists first takes
	 * its write lock.
	 */
	private ForecastManager predictionStore = ForecastManager.getInstance(); // Speicher für die Prognosen
	/**
	 * lastUpdateTime is the dead-reckoning base while inCrossing; lastSpeedTime is the time base
	 * for extrapolating speed between GPS fixes.
	 */
	private long lastUpdateTime, // Zeit der letzten Aktualisierung der Entfernung in der Kreuzung
		lastSpeedTime; // Zeit der letzten Geschwindigkeitsberechnung
	/**
	 * In m/s², smoothed over recent fix-to-fix changes of the smoothed speed.
	 */
	private float acceleration = 0; // zuletzt berechnete Beschleunigung
	/**
	 * Loaded in initDrawing; turnIcon goes into the overlay only when bikeStop is set and bike
	 * mode is on.
	 */
	private Drawable carIcon, bicycleIcon, turnIcon;
	/**
	 * updateSpeed clears it after consuming the fix, so each fix enters the speed history exactly
	 * once.
	 */
	private boolean newGpsFix = false; // neuer GPS-Fix?, wird gesetzt, wenn updateLocation() ausgeführt worden ist
	private Object gpsLock = new Object(); // zur Synchronisation mit updateLocation-Calls
	/**
	 * bikeStop mirrors bit 0 of the last merged packet's count and is cleared by clearPredictions.
	 */
	private boolean simulationMode = false, bikeStop; // Fahrzeugstopp - Fahrer muss anhalten
	/**
	 * All built by initDrawing, so they are null before the first drawFrame.
	 */
	private Paint backgroundPaint, textPaint, bigTextPaint, unitTextPaint, distanceTextPaint;
	private Paint shadowPaint = new Paint();
	/**
	 * Created lazily on the first debug grid draw; their colour is read from the scene once and
	 * not refreshed afterwards.
	 */
	Paint minorGridPaint, // Farbe für Nebengitterlinien
		majorGridPaint, // Farbe für Hauptgitterlinien
		centerPaint; // Farbe des Mittelrechtecks
	/**
	 * crossingLeft lasts one pass: updateCrossingState sets it on leaving, and run() merges any
	 * cached response and clears it.
	 */
	private boolean bikeMode = false, // Fahrradmodus
		crossingLeft, // Flag, ob die Kreuzung verlassen wurde
		inCrossing, // Flag, ob die Kreuzung überfahren wird
		crossingReported; // Flag, ob das Befahren der Kreuzung bereits verarbeitet wurde

	// ##################################################################################################################
	// Methoden
	// ##################################################################################################################

	public PredictionViewThread(SurfaceHolder surfaceHolder, Context context) {
		// Names the thread after the class, reads the two debug preferences once and registers for
		// later preference changes; the renderer must still be attached with setRenderer before
		// run() does any prognosis work.
		super(PredictionViewThread.class.getName());
		this.surfaceHolder = surfaceHolder;
		surfaceHolder.setFormat(PixelFormat.RGBA_8888);

		scene = new PredictionLayout();
		scene.attachContext(context);

		this.context = context;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		debugOutput = prefs.getBoolean(SettingsFragment.debugDraw, false);
		showSignalGroups = prefs.getBoolean(SettingsFragment.debugPrintSg, false);

		Logger.info("ViewThread", "Debugausgabe aktivieren=" + isDebugOutput() +
			" SGs anzeigen=" + showSignalGroups);

		// From here on onSharedPreferenceChanged applies debug, simulation, test-drive and voice
		// toggles while the thread runs.
		prefs.registerOnSharedPreferenceChangeListener(this);

		Logger.info("ViewThread", "ViewThread erzeugt");
	}

	/**
	 * Verschmelze neue Prognosen mit bestehenden. Dabei werden Abbiegespuren für die gleiche Richtung blockiert
	 *
	 * @param response erhaltenes Prognosepaket
	 * @return immer false
	 */
	private boolean mergePredictions(AppData response) {
		// Runs while the caller holds the store's write lock; received is the packet's own list
		// and is edited in place, since prognoses that are not yet shown are removed from it.
		LinkedList<Prognosis> received = response.getPendingItems();

		// Bit 0 of the count is the bike-stop flag and bit 1 the high-priority request flag, so a
		// count of 3 sets both and a count of 2 only the request.
		bikeStop = (response.getCount() & 1) != 0;
		boolean tlPress = (response.getCount() & 2) != 0;

		// prognoses is the list being drawn; expired is an archive of prognoses seen once but not
		// yet shown, carried from packet to packet.
		LinkedList<Prognosis>
			prognoses = predictionStore.getForecasts().getFirst(),
			expired = predictionStore.getArchive();
		LinkedList<TurnLane>
			turnLanes = predictionStore.getForecasts().getSecond();
		// Collects accepted prognoses and appends them only after the ageing pass below, so fresh
		// entries are not decremented in the round they arrive.
		LinkedList<Prognosis>
			add = new LinkedList<>();

		logDistanceDifferences(prognoses, received);

		// With a high-priority request and at least one received prognosis within 5 m, every drawn
		// and pending prognosis within 5 m is dropped; the break makes this happen once per packet
		// however many received entries qualify.
		if (tlPress) {
			// hochpriorisierte Furtanforderung, nahe Prognosen entfernen
			for (Prognosis r : received)
				if (r.getDistance() <= 5) {
					for (Iterator<Prognosis> i = prognoses.iterator(); i.hasNext();) {
						Prognosis p = i.next();
						if (p.getDistance() <= 5) {
							Logger.info("ViewThread", "Lösche vorhandene Prognose (" + p.getSgUid() + ") " +
								"Distanz aktuell: " + p.getDistance() + " hochpriorisierte Furtabfrage");
							i.remove();
						}
					}

					for (Iterator<Prognosis> i = predictionStore.getPending().iterator(); i.hasNext();) {
						Prognosis p = i.next();
						if (p.getDistance() <= 5) {
							Logger.info("ViewThread", "Lösche ausgelaufene Prognose (" + p.getSgUid() + ") " +
								"Distanz aktuell: " + p.getDistance() + " hochpriorisierte Furtabfrage");
							i.remove();
						}
					}
					break;
				}
		}

		LinkedList<Prognosis> expired2 = new LinkedList<>();
		// Each received prognosis is matched by case-insensitive SG id against, in order, the
		// drawn list, the pending list, the sub-node list and its LSA group; the first match
		// decides where it goes.
		for (Iterator<Prognosis> it = received.iterator(); it.hasNext();) {
			Prognosis p = it.next();
			boolean found = false;

			for (Iterator<Prognosis> i = prognoses.iterator(); i.hasNext();) {
				Prognosis p2 = i.next();
				if (p.getSgUid().equalsIgnoreCase(p2.getSgUid())) {
					Logger.info("ViewThread", "Aktualisiere vorhandene Prognose (" + p2.getSgUid() + ")" +
						" Distanz aktuell: " + p2.getDistance() + " Distanz neu: " + p.getDistance());
					// The pending count works as a survival counter: a re-confirmed prognosis gets
					// its predecessor's count plus one, capped at 2, so 1 becomes 2 and 2 stays 2.
					p.setPendingCount(Math.min(p2.getPendingCount() + 1, 2));
					add.add(p);
					i.remove();
					found = true;
					break;
				}
			}

			// A match in the pending list replaces the old entry there, so the update stays hidden
			// instead of going into the drawn list.
			if (!found && !predictionStore.isPendingEmpty()) {
				boolean found2 = false;

				for (Iterator<Prognosis> i = predictionStore.getPending().iterator(); i.hasNext();) {
					Prognosis p2 = i.next();

					if (p.getSgUid().equalsIgnoreCase(p2.getSgUid())) {
						Logger.info("ViewThread", "Aktualisiere ausgelaufene Prognose (" + p2.getSgUid() + ")" +
							" Distanz aktuell: " + p2.getDistance() + " Distanz neu: " + p.getDistance());
						i.remove();
						found2 = true;
					}

					// Checked after the comparison so the loop stops right after the first
					// replacement, which keeps the iterator valid after the add.
					if (found2) {
						found = true;
						predictionStore.getPending().add(p);
						break;
					}
				}
			}

			// Every sub-node entry with the same id is removed and the new prognosis is drawn;
			// each match adds it once more to add.
			if (!found && !predictionStore.getSubnodes().isEmpty()) {
				for (Iterator<Prognosis> i = predictionStore.getSubnodes().iterator(); i.hasNext();) {
					Prognosis p2 = i.next();

					if (p.getSgUid().equalsIgnoreCase(p2.getSgUid())) {
						Logger.info("ViewThread", "Aktualisiere Teilknotenprognose (" + p2.getSgUid() + ")" +
							" Distanz aktuell: " + p2.getDistance() + " Distanz neu: " + p.getDistance());
						i.remove();
						add.add(p);
						found = true;
					}
				}
			}

			// The group key is the SG id without its last three characters, for example 1401005
			// gives 1401; ids of three characters or fewer skip this lookup.
			TreeMap<String, LinkedList<Prognosis>> lsas = predictionStore.getLsaGroups();
			String sgUid = p.getSgUid();

			if (!found && (sgUid != null) && (sgUid.length() > 3) &&
				lsas.containsKey(sgUid.substring(0, sgUid.length() - 3))) {
				LinkedList<Prognosis> predictions = lsas.get(sgUid.substring(0, sgUid.length() - 3));

				if (predictions != null) {
					for (Prognosis p3 : predictions) {
						if (p.getSgUid().equalsIgnoreCase(p3.getSgUid())) {
							Logger.info("ViewThread", "Aktualisiere Prognose für nächste LSA (" + p3.getSgUid() + ") " +
								"Distanz aktuell: " + p3.getDistance() + " Distanz neu: " + p.getDistance());
							add.add(p);
							found = true;
						}
					}
				}
			}

			// Unknown prognoses need repeated sightings: normally the advance counter rises by one
			// and archived counts from earlier packets are added, while a high-priority request
			// sets it to 2 so the prognosis shows at once.
			if (!found) {
				if (tlPress) {
					Logger.info("ViewThread", "Sofort anzeigen (" + p.getSgUid() + ") da Furtsuche");
					p.setAdvanceCount(2);
				} else {
					p.incrementAdvance();
				}

				for (Iterator<Prognosis> i = expired.iterator(); i.hasNext();) {
					Prognosis p3 = i.next();
					if (p.getSgUid().equalsIgnoreCase(p3.getSgUid())) {
						p.setAdvanceCount(p.getAdvanceCount() + p3.getAdvanceCount());
						i.remove();
					}
				}

				// At 2 or more the prognosis is drawn with full survival count; if one sighting
				// counts 1, a prognosis archived with 1 and seen again reaches 1 + 1 = 2 and
				// appears.
				if (p.getAdvanceCount() >= 2) {
					// erst nach mindestens zwei Paketen anzeigen
					Logger.info("ViewThread", "Anzeigen Prognose (" + p.getSgUid() + ")");
					p.setPendingCount(2);
					add.add(p);
				} else {
					Logger.info("ViewThread", "Verstecke Prognose (" + p.getSgUid() + ")");
					it.remove();
					expired2.add(p);
				}
			}
		}

		// The archive is replaced wholesale, so archived prognoses missing from this packet lose
		// their earlier sightings.
		expired.clear();
		expired.addAll(expired2);

		// Prognosen entfernen, die zu lange nicht aktualisiert wurden
		for (Iterator<Prognosis> i = prognoses.iterator(); i.hasNext();) {
			Prognosis p = i.next();

			// Each drawn prognosis not re-confirmed by this packet loses one count; starting at 2,
			// one missed packet is tolerated and the second removes it together with its group
			// entry.
			p.decrementPending();

			if (p.getPendingCount() <= 0) {
				Logger.info("ViewThread", "Entferne Prognose für SG=" + p.getSgUid() + " " +
					"Entfernung=" + p.getDistance() + " Zeitstempel=" + p.getStartTime());

				predictionStore.forgetGroup(p.getSgUid());
				i.remove();
			}
		}

		prognoses.addAll(add);

		// Lanes are replaced by the packet's lanes, so a packet without lanes clears them.
		turnLanes.clear();

		if (response.getReceivedItems().size() > 0) {
			turnLanes.addAll(response.getReceivedItems());

			Logger.info("ViewThread", "Abbiegespuren hinzugefügt " + response.getReceivedItems());
		}

		LinkedList<TurnLane> blockedLanes = new LinkedList<>();

		// A level-0 lane whose directions equal a level-0 prognosis's turns competes with it: a
		// prognosis already behind minDistance, e.g. −25 m against the car value −20, is removed,
		// otherwise the lane is marked and removed below.
		for (TurnLane t : turnLanes) {
			if (t.getLevel() == 0)
				for (Iterator<Prognosis> i = prognoses.iterator(); i.hasNext();) {
					Prognosis p = i.next();

					if (t.getDirections().equals(p.getTurns()) && p.getLevel() == 0) {
						if (p.getDistance() < getMinDistance()) {
							Logger.debug("ViewThread", "@@@ Lösche Prognose(dist=" + p.getDistance() + " < " + getMinDistance() + "), da durch Abbiegerichtung(en) " + t.getDirections() + " überschrieben, p=" + p);
							i.remove();
						} else {
							Logger.debug("ViewThread", "@@@ Lösche Prognose nicht obwohl Abbiegerichtung(en) " + t.getDirections() + " identisch, p=" + p);
							blockedLanes.add(t);
						}
					}
				}
		}

		// Removal uses equals, so every lane equal to a marked one goes, duplicates included.
		if (blockedLanes.size() > 0) {
			// für diese Richtungen ist eine Prognose vorhanden, die Abbiegespur nicht anzeigen
			for (TurnLane t : blockedLanes) {
				for (Iterator<TurnLane> i = turnLanes.iterator(); i.hasNext();) {
					TurnLane t2 = i.next();

					if (t.equals(t2)) {
						Logger.debug("ViewThread", "@@@ Abbiegespur(en) " + t.getDirections() + " entfernt");
						i.remove();
					}
				}
			}
		}

		Logger.info("ViewThread", prognoses.size() + " Prognosen im Zwischenspeicher: " + Arrays.toString(prognoses.toArray()));

		// Recomputes crossing state and groups only when prognoses remain after the merge.
		updatePredictions();
		// The limit is cleared to −1 while the store is idle, which also disables the over-speed
		// check in updateLocation.
		speedLimit = predictionStore.isIdle() ? -1 : response.getSpeed();

		// The result is constant false; applyPredictions passes it on as its own result for merged
		// packets.
		return false;
	}

	/**
	 * Entfernungen für Grünband und Kreuzungserkennung vorbereiten
	 */
	private void updateCrossingState() {
		// d starts at 9999 as the "nothing found" mark; distance ends up null when no level-0
		// prognosis lies between −crossingSize and 9999 m.
		String lsa = null, sgUid = null;
		Prognosis pBest = null;
		Float distance;
		float d = 9999;

		// In simulation an empty list is refilled with the built-in test packet before each
		// update.
		if (simulationMode && predictionStore.getForecasts().getFirst().isEmpty()) {
			// Pseudo-Prognose erzeugen
			loadTestForecast(System.currentTimeMillis());
		}

		try (LockGuard guard = predictionStore.getWriteLock().acquire()) {
			predictionStore.advance(speed);

			LinkedList<Prognosis> prognoses = predictionStore.getForecasts().getFirst();
			LinkedList<TurnLane> turnLanes = predictionStore.getForecasts().getSecond();

			// niedrigste Entfernung suchen, Prognose löschen, wenn minDistance überschritten
			for (Iterator<Prognosis> i = prognoses.iterator(); i.hasNext(); ) {
				// Every prognosis that reaches the final remove in this loop body is dropped from
				// the drawn list, whichever branch leads there.
				Prognosis p = i.next();

				// Only level-0 prognoses compete for nearest, and only while less than
				// crossingSize metres past their stop line.
				if ((p.getLevel() == 0) && (p.getDistance() < d) && (p.getDistance() > -crossingSize)) {
					d = p.getDistance();
					sgUid = p.getSgUid();
					lsa = p.getTlName();
					pBest = p;
				}

				// A prognosis behind its stop line while the GPS speed still exceeds the scene's
				// getScaleX value is parked in the pending list and then removed from the drawn
				// list.
				if ((p.getDistance() < 0) && (getCurrentSpeed() > scene.getScaleX())) {
					// über die Haltelinie gefahren, Prognose zum Entfernen vormerken
					Logger.info("ViewThread", "+++ Haltelinie überquert -> Prognose " + p.getSgUid() + " zum Entfernen vorgemerkt, abgelaufene=" + predictionStore.getPendingCount());
					predictionStore.addPending(p);

					predictionStore.enqueueIfApproaching(p.getSgUid());
				} else {
					// Prognoses at or in front of minDistance stay drawn; only those further
					// behind, e.g. −21 m with the car value −20, reach the checks below.
					if (!(p.getDistance() < getMinDistance()))
						continue;

					// If the store reports it unblocked, the prognosis is forgotten completely,
					// and lanes of the same level go with it.
					if (predictionStore.isUnblocked(p, getMinDistance())) {
						Logger.info("ViewThread", "+++ Distanz " + p.getDistance() + " Min. Distanz (" + getMinDistance() + ") überschritten -> Prognose (" + p.getSgUid() + ") gelöscht");
						predictionStore.removePending(p);
						predictionStore.forgetGroup(p.getSgUid());
						i.remove();

						if (!turnLanes.isEmpty()) {
							// mit der Prognose auch die Abbiegespuren derselben Ebene löschen
							for (Iterator<TurnLane> i2 = turnLanes.iterator(); i2.hasNext(); ) {
								TurnLane lane = i2.next();

								if (p.getLevel() == lane.getLevel())
									i2.remove();
							}
						}
						continue;
					}

					// Otherwise it is only taken out of the drawn list and stays wherever else the
					// store keeps it.
					Logger.info("ViewThread", "+++ Prognose(" + p.getSgUid() + ") mit Distanz " + p.getDistance() + " aus zu zeichnenden Prognosen entfernt");
				}

				i.remove(); // diese Prognose nicht mehr zeichnen
			}

			// No candidate leaves distance null, which skips both the entry check and the stored
			// minimum distance below.
			distance = (d < 9999) ? d : null;

			if (inCrossing) {
				// Entfernung in der Kreuzung wird auf Grundlage der Geschwindigkeit gemessen
				long t = System.currentTimeMillis();
				long elapsed = t - lastUpdateTime;

				// Dead reckoning from speed: 5 m/s over 200 ms adds 1 m; when no time has passed,
				// nothing is added and the timestamp is kept.
				if (elapsed > 0) {
					float travelled = speed * elapsed / 1000f;

					distanceInCrossing += travelled;
					lastUpdateTime = t;
				}

				// Prognosen mit Ebene 1 löschen, sobald die Haltelinie überfahren wurde
				if (distanceInCrossing > 0 && !crossingReported) {
					// crossingReported makes level-1 prognoses go exactly once per crossing, on
					// the first frame after the stop line is passed, when distanceInCrossing turns
					// positive.
					crossingReported = true;

					for (Iterator<Prognosis> i = prognoses.iterator(); i.hasNext(); ) {
						Prognosis p = i.next();
						if (p.getLevel() == 1) {
							Logger.info("ViewThread", "+++ Prognose mit Ebene 1 entfernt=" + p.getSgUid());
							i.remove();
						}
					}
				}

				// Leaving resets every crossing field, clears the stored minimum distance and the
				// pending list, and sets crossingLeft so run() merges any cached response.
				if (distanceInCrossing >= crossingSize) {
					Logger.info("ViewThread", "+++ Verlasse Kreuzung: LSA=" + currentLsa);

					crossingLeft = true;
					inCrossing = false;
					distanceInCrossing = 0;
					crossingLocation = null;
					crossingDistance = 0;

					crossingSgUid = null;
					crossingLsa = null;
					predictionStore.setMinDistance(null);
					predictionStore.clearPending();
				}
			} else {
				// Entry detection compares this frame's nearest distance with the value stored on
				// the previous frame.
				Float previousDistance = predictionStore.getMinDistance();

				if ((previousDistance != null) && (distance != null)) {
					// lastRecordedSg holds the LSA name, not an SG id. Each LSA therefore reaches
					// the trip recorder at most once in a row, however many frames stay under
					// TripRecorder.minAccuracy. A light without a name is not recorded.
					if ((distance < TripRecorder.minAccuracy) && lsa != null && !lsa.equals(lastRecordedSg)) {
						Logger.info("ViewThread", "+++ An Fahrtenschreiber: LSA=" + currentLsa + " SgUid=" + pBest.getSgUid() + " Entfernung=" + d);
						TripRecorder.getInstance().onStopRecorded(sgUid, lsa, System.currentTimeMillis());
						lastRecordedSg = lsa;
					}

					// Entry happens on the frame where the nearest stop line falls from 5 m or
					// more to under 5 m, e.g. 6.2 then 3.0; the in-crossing distance then starts
					// at −3.0 and counts upward past zero at the stop line.
					if ((previousDistance >= 5) && (distance < 5)) {
						// Kreuzung betreten
						currentLsa = pBest.getTlName();
						inCrossing = true;
						crossingReported = false;
						distanceInCrossing = distance * -1;
						lastUpdateTime = System.currentTimeMillis();
						// The packet's extent, which the parser puts into the priority of the
						// nearest prognoses, is the crossing length; without it the renderer's
						// default length is used.
						crossingSize = pBest.getPriority() > 0 ? pBest.getPriority() : renderer.getProgress();

						Logger.info("ViewThread", "+++ Betrete Kreuzung: LSA=" + currentLsa + " SgUid=" +
							pBest.getSgUid() + " Distanz=" + pBest.getDistance() +
							" Kreuzungsgröße=" + crossingSize);
						Logger.info("ViewThread", "+++ Abstand=" + distanceInCrossing + " Geschw.=" + speed);

						// Above 9.72 m/s (35 km/h) the crossing length is cut to 5 m, so the
						// crossing state ends soon after the stop line.
						if (speed > 9.72f) {
							Logger.info("ViewThread", "+++ Geradeaus -> setze Kreuzungsgröße von " + crossingSize + " auf 5 Meter");

							crossingSize = 5f;
						}

						// A response cached before entry is dropped; packets arriving during the
						// crossing are sorted by applyPredictions against crossingLsa and
						// crossingSgUid.
						predictionStore.setResponse(null);

						Logger.info("ViewThread", "+++ Gespeichert LSA=" + pBest.getTlName() + " SgUid=" + sgUid + " Distanz=" + d);

						crossingLocation = this.location;
						crossingDistance = d;

						crossingSgUid = sgUid;
						crossingLsa = lsa;

						TripRecorder.getInstance().onEventRecorded(sgUid, lsa,
							System.currentTimeMillis());

						// Achievement events are recorded only when AppConstants.areaName is null.
						if (AppConstants.areaName == null) {
							EventRecorder.getInstance().recordEvent(AchievementType.TL_PASSED);
						}
					}
				}

				// Stored clamped at zero, so −2.5 m is stored as 0; with no candidate the previous
				// value is kept.
				if (distance != null) {
					predictionStore.setMinDistance(distance > 0 ? distance : 0f);
				}
			}

			// ausgeblendete Prognosen wieder anzeigen, sobald wir hinter der Haltelinie zum Stehen gekommen sind
			float threshold = renderer.isSpeaking() ? scene.getScaleX() : scene.getOffset();

			// The stop threshold is getScaleX while the renderer speaks and getOffset otherwise,
			// plus 0.5 m/s in bike mode; at or below it pending prognoses are restored, so with an
			// offset of 1.0 in bike mode that happens at 1.5 m/s or slower.
			if (!predictionStore.isPendingEmpty()) {
				if (speed <= threshold + (isBikeMode() ? 0.5f : 0)) {
					Logger.info("ViewThread", "+++ Hinter der Haltelinie zum Stehen gekommen " +
						"-> ausgeblendete Prognose wieder anzeigen, " +
						"geschw.=" + speed + " minDist=" +
						getMinDistance());
					predictionStore.restoreDistant(getMinDistance());
				}
			}
		}
	}

	/**
	 * Verwendet gewichteten Durchschnitt der letzten drei Werte aus der Liste zum Glätten
	 */
	private float smoothSpeed(LinkedList speedHistory) {
		// Trims the caller's list in place to its three newest entries.
		while (speedHistory.size() > 3)
			speedHistory.removeFirst();

		int i = 0;

		// Weights are 0.1, 0.3 and 0.6 from oldest to newest; with fewer entries i starts higher
		// so the newest still gets 0.6 and the missing weights are not redistributed: [10] gives
		// 6.0, [4, 10] gives 7.2, [5, 8, 10] gives 8.9, and an empty list gives 0.
		i = 3 - speedHistory.size();

		float d = 0;

		for (Iterator<Float> j = speedHistory.iterator(); j.hasNext(); i++) {
			float value = j.next();

			switch (i) {
				case 0:
					value *= 0.1f;
					d += value;
					break;
				case 1:
					value *= 0.3f;
					d += value;
					break;
				case 2:
					value *= 0.6f;
					d += value;
					break;
			}
		}

		return d;
	}

	/**
	 * Berechnet die aktuelle Geschwindigkeit.
	 */
	private void updateSpeed() {
		// In simulation mode nothing happens here; speed only changes through setSimulatedSpeed.
		if (!simulationMode) {
			// Until a second fix exists, the first fix's raw speed is used directly and seeds the
			// history and the smoothing base; with no fix at all speed is 0.
			if (previousLocation == null) {
				if (location != null) {
					speed = location.getSpeed();

					speedHistory.add(speed);
					lastSmoothedSpeed = speed;
				} else
					speed = 0;

				return;
			}

			// Shares gpsLock with updateLocation so location, previousLocation and newGpsFix are
			// read as one consistent set.
			synchronized (gpsLock) {
				if (newGpsFix) {
					float gpsSpeed = location.getSpeed();

					// 0.25 m/s = 0.9 km/h
					if (gpsSpeed <= 0.25f) {
						Logger.info("ViewThread", "µGPS Geschw. " + location.getSpeed() + " liegt unter " + 0.25f +
							" m/s, setze künstlich auf 0 m/s!");
						gpsSpeed = 0f;
					}

					speedHistory.add(gpsSpeed);

					// Smoothing weights the newest fixes, so one jumpy fix moves the target by at
					// most 60 % of its jump.
					float gpsSpeed2 = smoothSpeed(speedHistory);

					Logger.info("ViewThread", "µGeschwindigkeit " + speed + " geglättet=" + gpsSpeed2 + " " +
						"gps=" + gpsSpeed + " Bildrate=" + frameRate);

					// Geschwindigkeitsänderung auf eine halbe Sekunde an Bildern verteilen
					speedDelta = gpsSpeed2 - speed;
					// The gap between smoothed and shown speed is split into frameRate/2 equal
					// steps, absorbed over about half a second: at 30 fps a gap of 1.5 m/s becomes
					// 15 steps of 0.1 m/s. Below 2 fps the step count is 0 and no step is queued.
					speedSteps.clear();

					float s = speedDelta / (frameRate >> 1);

					for (int i = 0; i < (frameRate >> 1); i++) {
						speedSteps.add(s);
					}

					// The first step is applied on this frame; the rest are consumed one per frame
					// in the branch without a new fix.
					if (speedSteps.size() > 0)
						speed += (Float) speedSteps.removeFirst();

					// Acceleration is the change of smoothed speed over the fix interval, e.g. 8
					// to 9 m/s in 1000 ms gives 1 m/s², then smoothed with the recent values;
					// fixes with equal or backward timestamps keep the old value.
					if (location.getTime() - previousLocation.getTime() > 0) {
						acceleration = (gpsSpeed2 - lastSmoothedSpeed) / ((location.getTime() - previousLocation.getTime()) / 1000f);

						accelerationHistory.add(acceleration);
						acceleration = smoothSpeed(accelerationHistory);
					}

					// Base for the next acceleration, kept separate from speed because speed still
					// moves through the queued steps.
					lastSmoothedSpeed = gpsSpeed2;
					newGpsFix = false;
				} else {
					// Geschwindigkeit ohne GPS-Update selbst vorhersagen
					speed += acceleration * (System.currentTimeMillis() - lastSpeedTime) / 1000f;

					// Between fixes speed is extrapolated with the smoothed acceleration over the
					// time since the last pass, e.g. 0.5 m/s² over 40 ms adds 0.02 m/s, plus the
					// next queued step if one remains.
					if (speedSteps.size() > 0) {
						float f = (Float) speedSteps.removeFirst();
						speed += f;
					}
				}
			}

			// Updated on every non-simulation pass, so the extrapolation covers only the time
			// since the previous frame.
			lastSpeedTime = System.currentTimeMillis();

			// Extrapolated braking can overshoot, so negative speeds are clamped to 0.
			if (speed < 0)
				speed = 0;
		}
	}

	/**
	 * erzeugt ein Test-Prognosepaket für den Simulationsmodus und wendet es an
	 */
	private void loadTestForecast(long t) {
		// Builds a packet with three signal groups of one LSA at 300 m, each with a list of
		// colon-separated pairs, a duration and level 0; the same time t fills all five %d slots.
		String s = String.format("{ \"utcTimeReceived\":%d," +
			"\"utcTime\":%d," +
			"\"speedlimit\": 13.88, " +
			"\"predictionSignalgroups\":[\n" +
			"{\"turns\":[\"AHEAD\"]," +
			"\"distance\":300.0,\n" +
			"\"prediction\":\"0:1;" +
			"20:0.85;" +
			"30:0.05;" +
			"55:0.65;" +
			"60:0.95;" +
			"80:1;" +
			"85:0.85;" +
			"90:0.56;" +
			"93:0.35;" +
			"95:0;" +
			"105:0.1;" +
			"110:0.45;" +
			"115:0.85;" +
			"120:1;\",\n" +
			"\"predictionDuration\":125," +
			"\"sgUid\":\"1401005\"," +
			"\"sgName\":\"B1\"," +
			"\"tlName\":\"LZA-14-01\"," +
			"\"level\":0," +
			"\"operatesOnRequest\":0,\n" +
			"\"startTime\":%d\n}" +
			", {\"turns\":[\"RIGHTISH\"]," +
			"\"distance\":300.0,\n" +
			"\"prediction\":\"0:1;" +
			"15:0.85;" +
			"20:0.65;" +
			"25:0.25;" +
			"30:0.05;" +
			"45:0.15;" +
			"50:0.25;" +
			"55:0.65;" +
			"60:0.95;" +
			"80:1;" +
			"85:0.85;" +
			"90:0.56;" +
			"93:0.35;" +
			"95:0;" +
			"105:0.1;" +
			"110:0.45;" +
			"115:0.85;" +
			"120:1;\",\n" +
			"\"predictionDuration\":125," +
			"\"sgUid\":\"1401004\"," +
			"\"sgName\":\"B2\"," +
			"\"tlName\":\"LZA-14-01\"," +
			"\"level\":0," +
			"\"operatesOnRequest\":0," +
			"\"startTime\":%d\n}" +
			", {\"turns\":[\"RIGHT\"]," +
			"\"distance\":300.0,\n" +
			"\"prediction\":\"0:1;" +
			"15:0.85;" +
			"20:0.65;" +
			"25:0.25;" +
			"30:0.05;" +
			"45:0.15;" +
			"50:0.25;" +
			"55:0.65;" +
			"60:0.95;" +
			"80:1;" +
			"85:0.85;" +
			"90:0.56;" +
			"93:0.35;" +
			"95:0;" +
			"105:0.1;" +
			"110:0.45;" +
			"115:0.85;" +
			"120:1;\"\n" +
			",\"predictionDuration\":125," +
			"\"sgUid\":\"1401001\"," +
			"\"sgName\":\"BL\"," +
			"\"tlName\":\"LZA-14-01\"," +
			"\"level\":0," +
			"\"operatesOnRequest\":0," +
			"\"startTime\":%d\n}], " +
			"\"value\": 1, \"extent\": 0\n}", t, t, t, t, t);

		// Reassigns s with a packet for the same three SG ids but with LEFT, LEFTISH and AHEAD
		// turns; again all five %d slots receive t.
		s = String.format("{ \"utcTimeReceived\":%d," +
			"\"utcTime\":%d," +
			"\"speedlimit\": 13.88, " +
			"\"predictionSignalgroups\":[\n" +
			"{\"turns\":[\"LEFT\"]," +
			"\"distance\":300.0,\n" +
			"\"prediction\":\"0:1;" +
			"20:0.85;" +
			"30:0.05;" +
			"55:0.65;" +
			"60:0.95;" +
			"80:1;" +
			"85:0.85;" +
			"90:0.56;" +
			"93:0.35;" +
			"95:0;" +
			"105:0.1;" +
			"110:0.45;" +
			"115:0.85;" +
			"120:1;\",\n" +
			"\"predictionDuration\":125," +
			"\"sgUid\":\"1401005\"," +
			"\"sgName\":\"B1\"," +
			"\"tlName\":\"LZA-14-01\"," +
			"\"level\":0," +
			"\"operatesOnRequest\":0,\n" +
			"\"startTime\":%d\n}" +
			", {\"turns\":[\"LEFTISH\"]," +
			"\"distance\":300.0,\n" +
			"\"prediction\":\"0:1;" +
			"15:0.85;" +
			"20:0.65;" +
			"25:0.25;" +
			"30:0.05;" +
			"45:0.15;" +
			"50:0.25;" +
			"55:0.65;" +
			"60:0.95;" +
			"80:1;" +
			"85:0.85;" +
			"90:0.56;" +
			"93:0.35;" +
			"95:0;" +
			"105:0.1;" +
			"110:0.45;" +
			"115:0.85;" +
			"120:1;\",\n" +
			"\"predictionDuration\":125," +
			"\"sgUid\":\"1401004\"," +
			"\"sgName\":\"B2\"," +
			"\"tlName\":\"LZA-14-01\"," +
			"\"level\":0," +
			"\"operatesOnRequest\":0," +
			"\"startTime\":%d\n}" +
			", {\"turns\":[\"AHEAD\"]," +
			"\"distance\":300.0,\n" +
			"\"prediction\":\"0:1;" +
			"15:0.85;" +
			"20:0.65;" +
			"25:0.25;" +
			"30:0.05;" +
			"45:0.15;" +
			"50:0.25;" +
			"55:0.65;" +
			"60:0.95;" +
			"80:1;" +
			"85:0.85;" +
			"90:0.56;" +
			"93:0.35;" +
			"95:0;" +
			"105:0.1;" +
			"110:0.45;" +
			"115:0.85;" +
			"120:1;\"\n" +
			",\"predictionDuration\":125," +
			"\"sgUid\":\"1401001\"," +
			"\"sgName\":\"BL\"," +
			"\"tlName\":\"LZA-14-01\"," +
			"\"level\":0," +
			"\"operatesOnRequest\":0," +
			"\"startTime\":%d\n}], " +
			"\"value\": 1, \"extent\": 0\n}", t, t, t, t, t);

		// Parsed with t as both times and fed through applyPredictions, so simulation runs the
		// same acceptance and merge path as real packets.
		applyPredictions(predictionStore.parseForecasts(s, t, t));
	}

	/**
	 * liefert die Distanz bezogen auf zwei geografische Koordinaten
	 *
	 * @param a Koordinate 1
	 * @param b Koordinate 2
	 * @return Distanz in Metern
	 */
	private double distanceMeters(Location a, Location b) {
		// Flat approximation: degree differences are scaled by 71.5 km per degree of longitude and
		// 111.3 km per degree of latitude, combined by Pythagoras and multiplied by 1000, so
		// 0.001° of latitude alone gives 111.3 m.
		double distLongitude = (a.getLongitude() - b.getLongitude()) * 71.5; // 71.5 km
		double distLatitude = (a.getLatitude() - b.getLatitude()) * 111.3; // 111.3 km
		return Math.sqrt(distLongitude * distLongitude + distLatitude * distLatitude) * 1000.0;
	}

	/**
	 * zeichnet Szene (Grüne Welle), Schatten, Debugausgaben und Tacho.
	 *
	 * @param canvas Referenz auf Zeichenobjekt
	 */
	private void drawFrame(Canvas canvas, PrognosisOverlay overlay) {
		// If the scene is not enabled, invalidate is tried once; if it still is not, the frame
		// returns before anything is drawn. Success recreates sceneBitmap at getPriority by
		// getMinHeight pixels, filled with the value scene.getWidth() returns.
		if (!scene.isEnabled()) {
			scene.invalidate();

			if (!scene.isEnabled()) {
				Logger.warn("ViewThread", "SceneProcessor konnte nicht initialisiert werden! Wird nicht gemalt!");
				return;
			}

			sceneBitmap = Bitmap.createBitmap(scene.getPriority(), scene.getMinHeight(), Bitmap.Config.ARGB_8888);
			sceneBitmap.eraseColor(scene.getWidth());
		}

		// Paints, panel geometry, shadow and icons are built on the first frame and after each
		// setNightMode.
		if (!drawingInitialized)
			initDrawing();

		// The background is drawn before the overlay check, so a frame without overlay still
		// clears the canvas.
		canvas.drawColor(scene.getPaddingRight());

		// Without an overlay (no renderer yet, or the prognosis step failed) only the background
		// is drawn.
		if (overlay == null)
			return;

		// Everything from here on needs an overlay, which run() builds only when a renderer
		// exists.
		if (renderer != null) {
			renderer.draw(canvas, overlay.getItems(), overlay.getLanes(), overlay.getTurns(),
				overlay.getMinDistance(), overlay.getDistance(), overlay.isVisible(), overlay.getIcon(),
				overlay.isHighlighted());

			// The highlight bitmap is stretched into a single square one getPaddingLeft step wide,
			// one step right of scene.getDistance and two steps below scene.getOpacity, only when
			// the overlay reports both visible and active.
			if (overlay.isVisible() && overlay.isActive()) {
				canvas.drawBitmap(sceneBitmap, null, new Rect(
					(int) (scene.getDistance() + scene.getPaddingLeft()),
					(int) (scene.getOpacity() + scene.getPaddingLeft() * 2),
					(int) (scene.getDistance() + scene.getPaddingLeft() * 2),
					(int) (scene.getOpacity() + scene.getPaddingLeft() * 3)), shadowPaint);
			}
		}

		// The top shadow is drawn after the guidance view so it lies over it.
		canvas.drawBitmap(shadowBitmap, shadowSrcRect, shadowDstRect, shadowPaint);

		// Debug output describes the first prognosis of the overlay, or reports none when the list
		// is empty.
		if (isDebugOutput()) {
			Prognosis pFront = null;

			if ((overlay.getItems() != null) && !overlay.getItems().isEmpty()) {
				pFront = (Prognosis) overlay.getItems().getFirst();
			}

			canvas.save();
			drawOverlay(canvas, pFront);
			canvas.restore();
		}

		// The speedometer is drawn last, so it stays above everything else.
		canvas.save();
		drawSpeedometer(canvas, overlay.getItems());
		canvas.restore();
	}

	/**
	 * Zeichnet den Cursor
	 *
	 * @param canvas Zeichenfläche
	 */
	private void drawCursor(Canvas canvas) {
		// The origin moves to the middle column, half of getPriority steps right of
		// scene.getDistance, at the scene's getOpacity top; lengths below are in steps of
		// getPaddingLeft pixels.
		canvas.translate(scene.getDistance() + scene.getPriority() / 2f * scene.getPaddingLeft(), scene.getOpacity());

		int x = scene.getPaddingLeft();

		int y = scene.getGridYOffset();
		Paint p = new Paint();
		p.setColor(scene.getSize());
		p.setAntiAlias(true);
		p.setStyle(Paint.Style.FILL_AND_STROKE);

		// Worked example with grid offset 10 and margin 4: width is 3 + 14 − 10 = 7, so both lines
		// start at 7 steps down in the centre and end 3.5 steps left and right at 14 steps down,
		// forming an inverted V.
		float bottomRow = scene.getMarginBottom() + y;

		float width = 3f + bottomRow - y;

		float fx = x * 0f;

		float fy = (-3f + y) * x;

		float fz = bottomRow * x;

		canvas.drawLine(fx, fy,
			width / -2f * x, fz, p);

		canvas.drawLine(fx, fy,
			width / 2f * x, fz, p);
	}

	/**
	 * Zeichnet das Gitter
	 *
	 * @param canvas Zeichenfläche
	 */
	private void drawGrid(Canvas canvas) {
		// Draws relative to the scene's top-left corner; x is the row count, y the column count
		// and w the pixel size of one step.
		canvas.translate(scene.getDistance(), scene.getOpacity());

		int x = scene.getMinHeight(),
			y = scene.getPriority();

		int w = scene.getPaddingLeft();

		boolean bigLine = false;

		// Paints are created once, so their colour reflects the scene value at the first debug
		// draw.
		if (minorGridPaint == null) {
			minorGridPaint = new Paint();
			minorGridPaint.setColor(scene.getSize());
			minorGridPaint.setAntiAlias(true);
			minorGridPaint.setStyle(Paint.Style.STROKE);
			minorGridPaint.setStrokeWidth(1f);
		}

		if (majorGridPaint == null) {
			majorGridPaint = new Paint();
			majorGridPaint.setColor(scene.getSize());
			majorGridPaint.setAntiAlias(true);
			majorGridPaint.setStyle(Paint.Style.STROKE);
			majorGridPaint.setStrokeWidth(minorGridPaint.getStrokeWidth() * 3f); // dreimal so dick wie die anderen
		}

		if (centerPaint == null) {
			centerPaint = new Paint();
			centerPaint.setColor(0xFF04F9FA);
			centerPaint.setAntiAlias(true);
			centerPaint.setStyle(Paint.Style.STROKE);
			centerPaint.setStrokeWidth(majorGridPaint.getStrokeWidth());
		}

		// x + 1 horizontal lines for x rows; a line is thick when its distance from getGridYOffset
		// is a multiple of 3, so offset 4 makes rows 1, 4, 7 thick, since −3 % 3 is 0.
		for (int i = 0; i <= x; i++) {
			// jede dritte Zeile ab der obersten Bandzeile dick zeichnen
			bigLine = ((i - scene.getGridYOffset()) % 3 == 0);

			float f = i * w;

			canvas.drawLine(0, f,
				y * w, f, bigLine ? majorGridPaint : minorGridPaint);
		}

		// Columns thicken on a three-step pattern aligned to the middle column: with 40 columns,
		// 20 % 3 = 2, so columns 2, 5, …, 20, … are thick.
		for (int i = 0; i <= y; i++) {
			bigLine = ((i - ((y / 2) % 3)) % 3 == 0);

			float f = i * w;

			canvas.drawLine(f, 0,
				f, x * w, bigLine ? majorGridPaint : minorGridPaint);
		}

		// The marker rectangle is 12 columns wide around the middle and spans getMarginBottom rows
		// from the grid offset.
		canvas.drawRect(
			(scene.getPriority() / 2 - 6) * w,
			scene.getGridYOffset() * w,
			(scene.getPriority() / 2 + 6) * w,
			((scene.getGridYOffset() + scene.getMarginBottom()) * w),
			centerPaint);
	}

	/**
	 * Zeichnet Gitter, Cursor und Informationstext.
	 *
	 * @param canvas Zeichenfläche
	 */
	private void drawOverlay(Canvas canvas, Prognosis pTop) {
		// Each helper translates the canvas, so save and restore around each call keep their
		// offsets from stacking.
		canvas.save();
		drawGrid(canvas);
		canvas.restore();

		canvas.save();
		drawCursor(canvas);
		canvas.restore();

		canvas.save();
		drawInfoText(canvas, pTop);
		canvas.restore();
	}

	/**
	 * Zeichnet Informationstext.
	 *
	 * @param canvas Zeichenfläche
	 * @param pFront vorderste Prognose oder null
	 */
	private void drawInfoText(Canvas canvas, final Prognosis pFront) {
		// Text starts 5 px right of the scene's left edge and one row below the grid offset.
		canvas.translate(scene.getDistance() + 5f, scene.getOpacity() + ((scene.getGridYOffset() + 1f) * scene.getPaddingLeft()));

		// falls negativ, Betrag nehmen
		int height = lineBounds.height() < 0 ? lineBounds.height() * -1 : lineBounds.height();

		// Zeile n liegt bei n * height + 100 + (n - 1) * 10
		canvas.drawText(String.format(Locale.getDefault(), "%.2f", speed) + " V[m/s]\t" + " " + String.format(Locale.getDefault(), "%.2f", speed * 3.6f) + " V[km/h]\t" + " " + Integer.toString(frameRate) + " B/s\t", 0, height + 100, textPaint);

		int d = 2;
		canvas.drawText("Kreuzungsgröße " + crossingSize,
			0, 2 * height + 100 + 10, textPaint);

		// Daten des Fahrtenschreibers (Länge in m /1000 = km)
		TripData tripData = TripRecorder.getInstance().buildTripData(false);

		// Without trip data the distance, average, LSA and ascent lines are skipped and the
		// prognosis lines move up, d staying 2.
		if (tripData != null) {
			canvas.drawText(
				(decimalFormat.format(tripData.getDistance() / 1000f) + " km ") +
					(decimalFormat.format(tripData.getAverageSpeed() * 3.6f) + " km/h ") +
					(Integer.toString(tripData.getPassedLsasNoStop()) + "/" + Integer.toString(tripData.getPassedLsas()) + " LSAs ") +
					(tripData.formatDuration(Math.round(tripData.getStopTimeBeforeLsa() + tripData.getStopTimeWithoutLsa())) + " Haltez."),
				0, 3 * height + 100 + 20, textPaint);
			d = 3;
		}

		if (tripData != null) {
			d++;
			canvas.drawText(
				(decimalFormat.format(tripData.getAscent()) + "↑") + " " +
					(decimalFormat.format(tripData.getDescent()) + "↓"),
				0, d * height + 100 + (d - 1) * 10, textPaint);
		}

		d++;

		if (pFront != null) {
			canvas.drawText(String.format(Locale.getDefault(), "%.2f", pFront.getDistance()) + " - Entfernung Haltelinie(Meter) ", 0, d * height + 100 + (d - 1) * 10, textPaint);
			d++;
			// Arrival time is computed by the prognosis for the interpolated speed of this frame.
			canvas.drawText(String.format(Locale.getDefault(), "%.2f", pFront.timeToReach(speed)) + " - Ankunftszeit", 0, d * height + 100 + (d - 1) * 10, textPaint);
			d++;

			String turns = "";

			for (Iterator i = pFront.getTurns().iterator(); i.hasNext();) {
				turns = turns + " " + TurnDirection.symbol((TurnDirection) i.next());
			}

			canvas.drawText("Abbieger.:" + turns, 0, d * height + 100 + (d - 1) * 10, textPaint);

			if (pFront.getSgUid() != null) {
				d++;
				canvas.drawText(
					"SG = " + pFront.getSgUid() + "/" + pFront.getSgName(),
					0, d * height + 100 + (d - 1) * 10, textPaint);
			}

			if (pFront.getTlName() != null) {
				d++;
				canvas.drawText("LSA = " + pFront.getTlName(), 0, d * height + 100 + (d - 1) * 10, textPaint);
			}

			d++;
			canvas.drawText("", 0, d * height + 100 + (d - 1) * 10, textPaint);
			d++;
			canvas.drawText("Prognose Sek. von-bis Anzeige", 0, d * height + 100 + (d - 1) * 10, textPaint);

			// c counts items before the check, so at most 19 entries are listed.
			int c = 0;

			for (Iterator i = pFront.getItems().iterator(); i.hasNext();) {
				PrognosisItem pp = (PrognosisItem) i.next();
				++c;

				if (c == 20)
					break;

				d++;
				// Start and end are divided by 1000 for the seconds column of the header.
				canvas.drawText((pp.getSecStart() / 1000) + " - " + (pp.getSecEnd() / 1000) +
					" " + PrognosisKind.label(pp.getKind()), 0, d * height + 100 + (d - 1) * 10, textPaint);
			}
		} else {
			canvas.drawText("Keine Prognose vorhanden", 0, d * height + 100 + (d - 1) * 10, textPaint);
		}
	}

	/**
	 * zeichnet Geschwindigkeitsanzeige, Entfernung zur Haltelinie und das Fahrzeugsymbol
	 *
	 * @param canvas Zeichenfläche
	 * @param prognoses zu zeichnende Prognosen
	 */
	private void drawSpeedometer(Canvas canvas, List prognoses) {
		// Layout value 1 places speed, icon and distance side by side; 2 stacks them vertically;
		// any other value draws the texts at the panel origin and gives the icon empty bounds.
		int align = scene.getTextColor();

		// After the translate all coordinates are relative to the panel's top-left corner.
		canvas.drawRect(leftOffset, topOffset, leftOffset + drawWidth, topOffset + drawHeight, backgroundPaint);
		canvas.translate(leftOffset, topOffset);

		// The speed and distance sections each take 4/11 of the panel length, leaving 3/11 for the
		// icon between them.
		float myWidth = drawWidth * 0.36363637f;
		float myHeight = 0.36363637f * drawHeight;

		// Uses the newest raw GPS reading, not the interpolated speed; readings under 3 km/h show
		// as 0.
		float s = getCurrentSpeed() * 3.6f;

		if (s < 3)
			s = 0f;

		// Geschwindigkeit in km/h ohne Nachkommastelle
		String text = String.format(Locale.getDefault(), "%3.0f", s).trim();
		Rect textRect = new Rect();
		bigTextPaint.getTextBounds(text, 0, text.length(), textRect);

		Rect textRect2 = new Rect();
		unitTextPaint.getTextBounds("km/h", 0, "km/h".length(), textRect2);

		float textX, textY, textX2, textY2;

		// Side-by-side layout: three-digit speeds switch to the smaller size, the number ends just
		// before the unit at the right edge of the speed section, both on a baseline at 90 % of
		// the panel height.
		if (align == 1) {
			if (text.length() > 2)
				bigTextPaint.setTextSize(smallTextSize);
			else
				bigTextPaint.setTextSize(bigTextSize);

			textX2 = myWidth - unitTextPaint.measureText("km/h");
			textX = textX2 - bigTextPaint.measureText(text) - myWidth * 0.025f;
			textY = drawHeight * 0.9f;
			textY2 = textY;

			if (textX < 0)
				textX = 0;
		} else if (align == 2) {
			// zentriert
			textX = (drawWidth - textRect.width()) / 2.0f;
			textX2 = (drawWidth - textRect2.width()) / 2.0f;
			// Stacked layout: number, gap and unit form one block centred vertically in the speed
			// section, the unit below the number.
			float gap = myHeight * 0.05f;
			textY2 = myHeight - (myHeight - (textRect.height() + textRect2.height() + gap)) / 2.0f;
			textY = textY2 - (textRect2.height() + gap);
		} else {
			textX = 0f;
			textY = 0f;
			textX2 = 0f;
			textY2 = 0f;
		}

		canvas.drawText(text, textX, textY, bigTextPaint);
		canvas.drawText("km/h", textX2, textY2, unitTextPaint);

		// kürzeste Entfernung nur einmal pro Bildratenzyklus neu bestimmen
		if (frameIndex++ == 0) {
			// Runs only on frames where frameIndex was 0; the index grows every frame and wraps
			// once it reaches frameRate, so at 30 fps the nearest distance is recomputed every 30
			// frames and held between; a nearest value of 0.1 m or less, or no prognosis, leaves
			// it 0.
			float dd = 9999f;
			nearestDistance = 0;

			for (Iterator<Prognosis> j = prognoses.iterator(); j.hasNext();) {
				Prognosis r = j.next();

				if (r.getDistance() < dd)
					dd = r.getDistance();
			}

			if (dd > 0.1f && dd < 9999f)
				nearestDistance = dd;
		} else if (frameIndex >= frameRate) {
			frameIndex = 0;
		}

		// A nearest distance of 0 hides the distance text and its unit.
		if (nearestDistance > 0.1f) {
			text = String.format(Locale.getDefault(), "%4.0f", nearestDistance).trim();
			textRect = new Rect();
			distanceTextPaint.getTextBounds(text, 0, text.length(), textRect);
			textRect2 = new Rect();
			unitTextPaint.getTextBounds("m", 0, "m".length(), textRect2);

			// Side-by-side layout places the distance at the right end of the panel, indented by
			// 7.5 % of the speed section; stacked layout centres it in the last section.
			if (align == 1) {
				textX2 = drawWidth - unitTextPaint.measureText("m") - 0.075f * myWidth;
				textX = textX2 - distanceTextPaint.measureText(text) - 0.025f * myWidth;
				textY = drawHeight * 0.9f;
				textY2 = textY;
			} else if (align == 2) {
				textX = (drawWidth - textRect.width()) / 2.0f;
				textX2 = (drawWidth - textRect2.width()) / 2.0f;
				float gap = 0.05f * myHeight;
				textY2 = drawHeight - (myHeight - (textRect.height() + textRect2.height() + gap)) / 2.0f;
				textY = textY2 - (textRect2.height() + gap);
			}

			canvas.drawText(text, textX, textY, distanceTextPaint);
			canvas.drawText("m", textX2, textY2, unitTextPaint);
		}

		int left;
		int right;
		int top;
		int bottom;

		// Side-by-side: a square of 80 % panel height centred in the middle 3/11; stacked: a
		// square of 60 % panel width centred vertically in the middle section.
		if (align == 1) {
			float iconSize = 0.8f * drawHeight;
			left = Math.round(myWidth + (drawWidth * 0.27272728f - iconSize) / 2f);
			top = Math.round(drawHeight * 0.1f);
			right = Math.round(left + iconSize);
			bottom = Math.round(drawHeight * 0.9f);
		} else if (align == 2) {
			left = Math.round(0.2f * drawWidth);
			float iconSize = 0.6f * drawWidth;
			top = Math.round(myHeight + (drawHeight * 0.27272728f - iconSize) / 2f);
			right = Math.round(drawWidth * 0.8f);
			bottom = Math.round(top + iconSize);
		} else {
			left = 0;
			right = 0;
			top = 0;
			bottom = 0;
		}

		// The bike toggle covers the icon in screen coordinates; the side-by-side branch adds no
		// left offset because initDrawing sets it to 0 there.
		if (bikeToggleBounds == null) {
			if (align == 1) {
				bikeToggleBounds = new Rect(left, (int) topOffset + top, right, (int) topOffset + bottom);
			} else if (align == 2)
				bikeToggleBounds = new Rect((int) leftOffset + left, (int) topOffset + top, (int) leftOffset + right, (int) topOffset + bottom);
		}

		// Schaltfläche, um die Simulationsgeschwindigkeit umzuschalten
		if (simToggleBounds == null) {
			// The simulation toggle covers the strip left of the icon in the side-by-side layout,
			// or everything above the icon down from the screen top in the stacked layout.
			if (align == 1) {
				simToggleBounds = new Rect(0, (int) topOffset + top, left, (int) topOffset + bottom);
			} else if (align == 2)
				simToggleBounds = new Rect((int) leftOffset + left, 0, (int) leftOffset + right, (int) topOffset + top);
		}

		Drawable icon = bikeMode ? bicycleIcon : carIcon;

		icon.setBounds(left, top, right, bottom);
		icon.draw(canvas);
	}

	/**
	 * Outside simulation reports the newest raw GPS reading rather than the interpolated speed; 0
	 * before any fix.
	 */
	private float getCurrentSpeed() {
		float f;

		if (simulationMode)
			f = speed;
		else
			f = (speedHistory != null && !speedHistory.isEmpty()) ? (Float) speedHistory.getLast() : 0f;

		return f;
	}

	/**
	 * −20 in car mode and −10 in bike mode, set by setBikeMode; static, so every instance sees the
	 * same value.
	 */
	public static float getMinDistance() {
		return minDistance;
	}

	public static float getDefaultMinDistance() {
		return defaultMinDistance;
	}

	/**
	 * initialisiert Rendering
	 */
	private void initDrawing() {
		// Reads scene sizes, so it must run after the scene is enabled, which drawFrame checks
		// before calling it.
		Logger.info("ViewThread", "Zeichnen initialisieren");
		// Hintergrundpinsel erzeugen
		backgroundPaint = new Paint();
		backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setColor(Color.BLACK);

		// Textpinsel erzeugen
		textPaint = new Paint();
		textPaint.setColor(scene.getWidth());
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		textPaint.setTextSize(scene.getAngle());

		// Line height for drawInfoText comes from these bounds, taken once here.
		lineBounds = scene.getBounds();

		int align = scene.getTextColor();

		// Zeichenrechteck berechnen
		if (align == 1) {
			// Side-by-side panel spans the full width below scene.getWeight minus two steps; the
			// stacked panel starts at getWeightFactor minus four steps and sits two steps down
			// plus half the height left after the grid rows; other layouts keep the previous
			// offsets.
			leftOffset = 0;
			topOffset = scene.getWeight() - scene.getPaddingLeft() * 2f;
		} else if (align == 2) {
			leftOffset = scene.getWeightFactor() - scene.getPaddingLeft() * 4f;
			int rowOffset = (scene.getRowCount() - (scene.getMinHeight() * scene.getPaddingLeft())) >> 1;
			topOffset = scene.getPaddingLeft() * 2f + rowOffset;
		}

		// Panel size is the scene's column and row counts minus the offsets.
		float paintWidth = scene.getColumnCount(), paintHeight = scene.getRowCount();

		// verwendete Teile der Zeichenfläche
		drawWidth = paintWidth - leftOffset;
		drawHeight = paintHeight - topOffset;

		// Textgrößen berechnen
		Rect textRect = new Rect();
		bigTextPaint = new Paint(textPaint);
		bigTextPaint.setTextSize(textPaint.getTextSize() * 2f);
		unitTextPaint = new Paint(textPaint);
		unitTextPaint.setColor(Integer.MAX_VALUE);

		// The double-size text height of "55" is the reference for scaling the speed digits.
		bigTextPaint.getTextBounds("55", 0, 2, textRect);

		float vert;

		// Scales text so "55" fills 80 % of the panel height: with base size 20, double size 40,
		// glyph height 28 and panel height 140, vert = 112 / 28 × 40 = 160, and the small size is
		// 112.
		if (align == 1) {
			vert = drawHeight * 0.8f / textRect.height() * textPaint.getTextSize() * 2f;

			bigTextSize = vert;
			smallTextSize = vert * 0.7f;

			bigTextPaint.setTextSize(vert);
			unitTextPaint.setTextSize(textPaint.getTextSize() * 1.25f);
		} else if (align != 2) {
			// Layouts other than 1 and 2 get text size 0 for speed and distance.
			vert = 0;
		} else {
			// Stacked layout scales by width so "55" spans 0.8 × 0.8 = 64 % of the panel width.
			float w = bigTextPaint.measureText("55");

			vert = drawWidth * 0.8f / w * textPaint.getTextSize() * 2f * 0.8f;

			bigTextPaint.setTextSize(vert);
			unitTextPaint.setTextSize(textPaint.getTextSize() * 1.25f);
		}

		// Distance digits use 70 % of the speed size.
		distanceTextPaint = new Paint(bigTextPaint);
		distanceTextPaint.setTextSize(vert * 0.7f);
		distanceTextPaint.setColor(nightMode ? 0xFF91D2FF : 0xFF4AA3DF);

		shadowBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.schattenoben);
		shadowSrcRect = new Rect(0, 0, shadowBitmap.getWidth(), shadowBitmap.getHeight());
		shadowDstRect = new RectF(0, scene.getPaddingLeft() * 2 + scene.getOpacity(), scene.getColumnCount(), scene.getPaddingLeft() * 4 + scene.getOpacity());

		bicycleIcon = ContextCompat.getDrawable(context, R.drawable.bicycle_icon);
		carIcon = ContextCompat.getDrawable(context, R.drawable.car_icon);
		turnIcon = ContextCompat.getDrawable(context, R.drawable.ic_indirektlinksradpfeil3);

		// Set last, so if any step above throws, the next drawFrame retries the whole setup.
		drawingInitialized = true;
	}

	/**
	 * Aktualisiert den Kreuzungszustand und die Gruppen, sofern Prognosen vorhanden sind.
	 */
	private void updatePredictions() {
		// Callers already hold the write lock; the crossing update and regrouping run only while
		// prognoses exist.
		try (LockGuard guard = predictionStore.getWriteLock().acquire()) {
			if (!(predictionStore.getForecasts().getFirst()).isEmpty()) {
				updateCrossingState();
				predictionStore.rebuildGroups();
			}
		}
	}

	/**
	 * protokolliert die Distanzunterschiede zwischen erhaltenen und lokalen Prognosen
	 *
	 * @param prognoses lokale Prognosen
	 * @param received erhaltene Prognosen
	 */
	private void logDistanceDifferences(LinkedList prognoses, LinkedList received) {
		// Logging only: local 120.5 m against received 118.0 m is logged as a difference of 2.5.
		if (received == null || received.isEmpty() || prognoses.isEmpty()) {
			return;
		}

		for (Prognosis p : (LinkedList<Prognosis>) received) {
			for (Prognosis p2 : (LinkedList<Prognosis>) prognoses) {
				if (p.getSgUid().equalsIgnoreCase(p2.getSgUid())) {
					Logger.info("ViewThread", "Prognose(" + p.getSgUid() + "): " +
						"lokaler Abstand=" + p2.getDistance() + ", erhaltener Abstand=" + p.getDistance() +
						", Differenz (l-e)=" + (p2.getDistance() - p.getDistance()));
				}
			}
		}
	}

	/**
	 * löscht alle Prognosen
	 */
	private void clearPredictions() {
		// Every caller here takes the store's write lock before calling.
		Logger.warn("ViewThread", "lösche Prognosen");

		predictionStore.reset();
		bikeStop = false;

		predictionStore.setMinDistance(null);
	}

	/**
	 * schaltet den Nachtmodus an (oder auch aus)
	 *
	 * @param enabled Wert, der gesetzt wird
	 */
	public synchronized void setNightMode(boolean enabled) {
		// Synchronized on this; the cleared flag makes the next frame rebuild paints with the new
		// distance colour.
		this.nightMode = enabled;
		drawingInitialized = false;

		scene.setVisible(enabled);

		scene.invalidate();
	}

	/**
	 * schaltet die Debug-Ausgabe an (oder auch aus)
	 *
	 * @param enabled Wert, der gesetzt wird
	 */
	public synchronized void setDebugOutput(boolean enabled) {
		this.debugOutput = enabled;
	}

	/**
	 * aktualisiert die letzte Position
	 *
	 * @param location neue Position
	 */
	public void updateLocation(Location location) {
		// The location is dereferenced for logging before the simulation check, so null is not
		// accepted even in simulation.
		Logger.info("ViewThread", "Position: Geschwindigkeit=" + location.getSpeed() +
			"\t Zeit=" + location.getTime());

		if (!simulationMode) {
			synchronized (gpsLock) {
				// zuletzt gemessene Position speichern
				previousLocation = this.location;

				this.location = location;
				// Consumed and cleared by updateSpeed on the next frame.
				newGpsFix = true;

				if (previousLocation != null) {
					// The distance-based speed is only logged, e.g. 10 m in 1000 ms gives 10 m/s;
					// equal timestamps log 0.
					double distance = location.distanceTo(previousLocation);
					long timeDifference = location.getTime() - previousLocation.getTime();
					double calcSpeed = (timeDifference > 0) ? (distance / timeDifference) * 1000 : 0;

					Logger.info("ViewThread", "µPosition: GPS-Geschw.=" + location.getSpeed() + " " +
						"berechnet=" + calcSpeed + " Zeit=" + location.getTime());

					if (distance > 0.1 && location.getSpeed() < 0.001f) {
						Logger.warn("ViewThread", "µPosition verändert, Geschwindigkeit ist Null " +
							"Geschw.=" + location.getSpeed() + " Distanz=" + distance);
					}
				}

				// Over-speed is only judged while a limit is set and the store reports an active
				// prognosis.
				if (speedLimit > 0) {
					boolean active;

					try (LockGuard readGuard = predictionStore.getReadLock().acquire()) {
						active = predictionStore.hasActive();
					}

					if (!active)
						Logger.info("ViewThread", "Grünband wird nicht gezeichnet -> ignoriere Geschw.-begrenzung");

					// 4.0 km/h = 1,1111112 m/s Toleranz
					if (active && location.getSpeed() >= speedLimit + 1.1111112f) {
						// With limit 13.88 m/s a fix counts from 14.99 m/s; one slower fix resets
						// the count.
						overSpeedCount++;
						overSpeed = location.getSpeed();
					} else {
						overSpeedCount = 0;
						overSpeed = 0;
					}
				}
			}
		}
	}

	/**
	 * setzt das Element, das die Grüne Welle zeichnet
	 *
	 * @param renderer das GuidanceView-Element
	 */
	public void setRenderer(GuidanceView renderer) {
		// Hands the scene to the renderer and applies the stored voice preference at once.
		this.renderer = renderer;
		renderer.setStyle(scene);

		// The crossing length defaults to the renderer's default length until a crossing
		// supplies its own size.
		crossingSize = this.renderer.getProgress();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.renderer.setEnabled(prefs.getBoolean(SettingsFragment.voiceOutModeFully, false));
	}

	/**
	 * schaltet die Anzeige der Signalgruppen an (oder auch aus)
	 *
	 * @param enabled Wert, der gesetzt wird
	 */
	public synchronized void setShowSignalGroups(boolean enabled) {
		this.showSignalGroups = enabled;
	}

	/**
	 * wendet neue Prognosen an, überprüft gleichzeitig, ob eine Kreuzung überfahren wurde
	 *
	 * @param response erhaltenes Prognosepaket oder null
	 * @return Ergebnis der Übernahme
	 */
	public boolean applyPredictions(AppData response) {
		// Stamped before any check, so dropped and cached packets also hold off the 12 s timeout
		// in run(), and run()'s own applyPredictions(null) restarts it.
		long t = SystemClock.elapsedRealtime();
		lastForecastTime.set(t);

		boolean x;

		try (LockGuard guard = predictionStore.getWriteLock().acquire()) {
			// A null or empty packet clears all prognoses and reports true.
			if (response != null && response.getPendingItems() != null && !response.getPendingItems().isEmpty()) {
				LinkedList<Prognosis> prognoses0 = response.getPendingItems();

				String
					lsa = null, sgUid = null;
				float
					distance = 10000;

				boolean
					cont = false;

				String message;

				// crossingLocation is set from entry until the crossing is left, so this branch
				// decides packets arriving during a crossing.
				if (crossingLocation != null) {
					crossingDistance = (float) distanceMeters(location, crossingLocation) - 5f;

					// Distanz zur nächsten LSA ermitteln
					for (Iterator<Prognosis> i = prognoses0.iterator(); i.hasNext();) {
						Prognosis p = i.next();

						if (p.getLevel() == 0 && p.getDistance() < distance) {
							distance = p.getDistance();
							sgUid = p.getSgUid();
							lsa = p.getTlName();
						}
					}

					if (distance < 10000) {
						Logger.info("ViewThread", "+++ Prognosen übernehmen? - Entfernung zur letzten LSA=" + crossingDistance + " " +
							"Entfernung der nächsten LSA=" + distance + " Entf. in Kreuzung=" + distanceInCrossing);

						// The vehicle is still within crossingSize metres of the entry point.
						if (crossingDistance < crossingSize) {
							// A packet whose nearest level-0 light has no name or another name
							// than the crossing's belongs to the next light: beyond 150 m it is
							// discarded, otherwise cached for run() to merge after leaving.
							if (lsa != null && !lsa.isEmpty() ? !lsa.equals(crossingLsa) : true) {
								if (distance > 150) {
									Logger.info("ViewThread", "+++ Prognosen werden nicht übernommen");
									return true;
								}

								Logger.info("ViewThread", "+++ Prognosen werden nicht übernommen sondern zwischengespeichert");
								predictionStore.setResponse(response);
								return true;
							}

							// For the same light, a packet whose nearest SG is the one being
							// crossed is dropped, unless bit 1 of its count forces acceptance.
							cont = (sgUid != null) && !sgUid.isEmpty() ? sgUid.equals(crossingSgUid) : false;

							if ((response.getCount() & 2) != 0) {
								Logger.info("ViewThread", "+++ Prognosen übernehmen? - Rad-Stopp - ja");
								cont = false;
							}

							if (cont) {
								Logger.info("ViewThread", "+++ Prognosen übernehmen? - In der Kreuzung überfahrene SG aktualisieren " + sgUid + " - nein");
								return true;
							}

							message = "+++ Prognosen übernehmen? - " +
								"In der Kreuzung überfahren=" + crossingSgUid + " neu=" + sgUid + " - ja";
						} else {
							message = "+++ Prognosen übernehmen? - Ja, nicht in Kreuzung";
						}
					} else {
						message = "+++ Prognosen übernehmen? - Ja, Entfernung der nächsten LSA=" + distance;
					}
				} else {
					message = "+++ Prognosen übernehmen? - Ja";
				}

				Logger.info("ViewThread", message);

				Float d = predictionStore.getMinDistance();

				Logger.info("ViewThread", "Abstand zu LSA=" + d);

				// While approaching a light within renderer.getScale metres, a packet whose
				// nearest level-0 SG is already drawn is cached, so the current display stays
				// until run() merges it after a crossing or when nearly stopped.
				if (d != null && d > 0.0 && d < renderer.getScale()) {
					// Distanz zur nächsten LSA ermitteln
					distance = 10000;
					sgUid = null;

					for (Iterator<Prognosis> i = prognoses0.iterator(); i.hasNext();) {
						Prognosis p = i.next();

						if (p.getLevel() == 0 && p.getDistance() < distance) {
							distance = p.getDistance();
							sgUid = p.getSgUid();
						}
					}

					if (sgUid != null) {
						// prüfen, ob die nächste SG bereits in den aktuellen Prognosen enthalten ist
						cont = false;

						if (!sgUid.isEmpty()) {
							for (Iterator<Prognosis> i = predictionStore.getForecasts().getFirst().iterator(); i.hasNext();) {
								Prognosis p = i.next();

								if (sgUid.equals(p.getSgUid())) {
									cont = true;
									break;
								}
							}
						}

						if (cont) {
							Logger.info("ViewThread", "+++ vor Kreuzung Prognosen werden nicht übernommen sondern zwischengespeichert");
							predictionStore.setResponse(response);
							return true;
						}
					}
				} else if (predictionStore.getResponse() != null) {
					Logger.warn("ViewThread", "+++ Inaktive Prognosen gefunden - das sollte nicht passieren!");
				}

				// Reached only by packets not dropped or cached above.
				x = mergePredictions(response);
			} else {
				clearPredictions();
				return true;
			}
		}

		Logger.info("ViewThread", "Neue Prognosen - Dauer=" + (SystemClock.elapsedRealtime() - t) + "...fertig");

		return x;
	}

	/**
	 * setzt den Zustand, ob der Thread aktiv sein soll oder nicht
	 *
	 * @param running Wert, der gesetzt werden soll
	 */
	public void setRunning(boolean running) {
		// Setting true does not wake a parked loop; wakeUp() must follow.
		synchronized (frameLock) {
			this.running = running;
		}
	}

	/**
	 * Aktiviert den Simulationsmodus und löscht die Prognosen
	 *
	 * @param value Wert, der gesetzt wird
	 */
	public void setSimulationMode(boolean value) {
		// Every call resets the store, including switching simulation off; run() calls this once
		// at start.
		simulationMode = value;

		try (LockGuard guard = predictionStore.getWriteLock().acquire()) {
			predictionStore.reset();
		}
	}

	/**
	 * übergibt die Referenz auf das Sprachausgabeobjekt
	 *
	 * @param speechOutput das Sprachausgabeobjekt
	 */
	public void setVoice(SpeechOutput speechOutput) {
		if (renderer != null)
			renderer.setVoice(speechOutput);
	}

	/**
	 * setzt Geschwindigkeit für Simulation
	 *
	 * @param value Geschwindigkeit in m/s
	 */
	public void setSimulatedSpeed(float value) {
		// Geschwindigkeit wird nur geändert, wenn die Simulation aktiv ist
		if (simulationMode) {
			// Ignored outside simulation, where speed comes only from GPS fixes.
			this.speed = value;

			if (renderer != null)
				renderer.setSpeed(value);
		}
	}

	/**
	 * wird aufgerufen beim Verändern der Größe der Oberfläche
	 */
	public void setSurfaceSize(int width, int height) {
		Logger.info("ViewThread", "Breite=" + width + " Höhe=" + height);

		// Width goes to setSlot and height to setPriority of the scene.
		scene.setSlot(width);
		scene.setPriority(height);
	}

	/**
	 * verarbeitet die Antwort zur letzten Prognoseabfrage
	 *
	 * @param prognoses die Prognosen, oder NULL im Fehlerfall
	 */
	public void onForecastUpdate(LinkedList prognoses) {
		// A null list clears everything; otherwise the crossing state is recomputed from the
		// store's current contents.
		long t = SystemClock.elapsedRealtime();
		lastForecastTime.set(t);

		if (prognoses == null) {
			Logger.warn("ViewThread", "Prognose aktualisieren: Antwort ist null!");

			try (LockGuard guard = predictionStore.getWriteLock().acquire()) {
				clearPredictions();
			}
		} else {
			Logger.info("ViewThread", "Prognose aktualisieren");
			updatePredictions();

			if (predictionStore.isIdle()) {
				speedLimit = -1;
			}
		}
	}

	/**
	 * weckt den Thread mittels Benachrichtigung auf
	 */
	public void wakeUp() {
		// notify wakes the thread if it is parked in frameLock.wait().
		synchronized (frameLock) {
			frameLock.notify();
		}
	}

	public boolean isBikeMode() {
		return bikeMode;
	}

	public synchronized boolean isDebugOutput() {
		return debugOutput;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Each key is compared separately, so one change triggers only its own branch.
		if (SettingsFragment.debugDraw.equals(key)) {
			setDebugOutput(prefs.getBoolean(SettingsFragment.debugDraw, false));
		}

		if (SettingsFragment.debugPrintSg.equals(key)) {
			setShowSignalGroups(prefs.getBoolean(SettingsFragment.debugPrintSg, false));
		}

		if (SettingsFragment.simulation.equals(key)) {
			setSimulationMode(prefs.getBoolean(SettingsFragment.simulation, false));
			// A true simulationSpeed flag means stopped (0 m/s); false means 11.11 m/s (40 km/h).
			setSimulatedSpeed(prefs.getBoolean(SettingsFragment.simulationSpeed, false) ? 0 : 11.11f);
		}

		if (SettingsFragment.simulationSpeed.equals(key)) {
			setSimulatedSpeed(!prefs.getBoolean(SettingsFragment.simulationSpeed, false) ? 11.11f : 0);
		}

		// Clearing the test-drive file name drops all prognoses.
		if (SettingsFragment.testDriveFilename.equals(key)) {
			if (prefs.getString(SettingsFragment.testDriveFilename, "").isEmpty()) {
				try (LockGuard guard = predictionStore.getWriteLock().acquire()) {
					clearPredictions();
				}
			}
		}

		if (SettingsFragment.voiceOutModeFully.equals(key)) {
			boolean enabled = prefs.getBoolean(SettingsFragment.voiceOutModeFully, false);

			if (renderer != null)
				renderer.setEnabled(enabled);
		}
	}

	public OverlayRenderer getScene() {
		return scene;
	}

	public boolean isSimulationMode() {
		return simulationMode;
	}

	@Override
	public void run() {
		// timer marks the start of the current one-second frame-rate window.
		long timer = SystemClock.elapsedRealtime();
		long startTime;

		lastForecastTime.set(timer);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// Preferences are applied once before the loop, which also resets the store through
		// setSimulationMode.
		setDebugOutput(prefs.getBoolean(SettingsFragment.debugDraw, false));
		setShowSignalGroups(prefs.getBoolean(SettingsFragment.debugPrintSg, false));
		setSimulationMode(prefs.getBoolean(SettingsFragment.simulation, false));
		setSimulatedSpeed(prefs.getBoolean(SettingsFragment.simulationSpeed, false) ? 0 : 11.11f);

		while (true) {
			boolean active;

			synchronized (frameLock) {
				active = this.running;
			}

			// Zeitmarke setzen
			startTime = SystemClock.elapsedRealtime();

			if (active) {
				PrognosisOverlay ol = null;

				try {
					if (renderer != null) {
						// After 12 s without any forecast call, outside simulation, all prognoses
						// are cleared.
						if (startTime - lastForecastTime.get() > 12_000 && !simulationMode) {
							// Prognosen löschen, wenn keine neuen erhalten wurden
							Logger.info("ViewThread", "Prognosen gelöscht, letzte vor " + (startTime - lastForecastTime.get()) + " ms");

							applyPredictions(null);
						}

						updateSpeed();

						// Right after leaving a crossing, a cached response is merged once and the
						// flag is cleared.
						try (LockGuard guard = predictionStore.getWriteLock().acquire()) {
							if (crossingLeft) {
								// zwischengespeicherte Prognose übernehmen
								if (predictionStore.getResponse() != null) {
									Logger.info("ViewThread", "Prognosen umschalten");
									mergePredictions(predictionStore.getResponse());
									predictionStore.setResponse(null);
								}

								crossingLeft = false;
							} else if (getCurrentSpeed() < (renderer.isSpeaking() ? scene.getScaleX() : scene.getOffset())
								&& predictionStore.getResponse() != null
								&& !inCrossing) {
								// Outside a crossing a cached response is also merged once the GPS
								// speed drops under the stop threshold, getScaleX while speaking
								// and getOffset otherwise.
								Logger.info("ViewThread", "Prognosen umschalten Restrot");
								mergePredictions(predictionStore.getResponse());
								predictionStore.setResponse(null);
							}
						}

						updateCrossingState();
						renderer.setSpeed(speed);
						// The renderer receives both the interpolated speed and the raw GPS
						// reading.
						renderer.setDistance(getCurrentSpeed());

						// From two consecutive over-speed fixes the limit is passed to the
						// renderer, and the achievement count is recorded on every such frame.
						if (overSpeedCount >= 2) {
							renderer.setLastDistance(speedLimit);

							if (AppConstants.areaName == null) {
								EventRecorder.getInstance().recordCount(AchievementType.SPEED_LIMIT, 2);
							}
						} else {
							renderer.setLastDistance(-1);
						}

						try (LockGuard guard = predictionStore.getWriteLock().acquire()) {
							if (!simulationMode) {
								StringBuilder s = null;

								float offset = renderer.isSpeaking() ? scene.getScaleX() : scene.getOffset();
								float gpsSpeed = getCurrentSpeed();

								// Only every 20th frame with positive GPS speed builds the
								// diagnostic line.
								if (gpsSpeed > 0.0f && ((++logCounter) % 20 == 0))
									s = new StringBuilder();

								if (s != null) {
									s.append("GPS=");
									s.append(getCurrentSpeed());
									s.append(" ");
									s.append("geschw=");
									s.append(speed);
									s.append(" ");
									s.append("ε=");
									s.append((renderer.isSpeaking() ? scene.getScaleX() : scene.getOffset()));
									s.append(" ");
									s.append("schnell=");
									s.append((speed > offset) ? "ja" : "nein");
									s.append(" ");
									s.append("Ausblenden Grenze=");
									s.append((isBikeMode() ? 0.5f : 0.0f) + offset);

									Logger.info("ViewThread", s.toString());
								}

								// Grenze im Fahrradmodus 0.5 m/s höher
								predictionStore.updateSignalGroups(predictionStore.getForecasts().getSecond(),
									speed > offset + (isBikeMode() ? 0.5f : 0.0f));
							}

							// Prognoseobjekte für das Zeichnen kopieren
							LinkedList<Prognosis> prognosisCopies = new LinkedList<>();
							// Copies are made under the write lock so drawFrame works on a
							// snapshot after the lock is released.
							LinkedList<Prognosis> nextCopies = new LinkedList<>();

							for (Prognosis p : (LinkedList<Prognosis>) predictionStore.getForecasts().getFirst()) {
								prognosisCopies.add(new Prognosis(p));
							}

							for (Prognosis p : (LinkedList<Prognosis>) predictionStore.getNextForecasts()) {
								nextCopies.add(new Prognosis(p));
							}

							LinkedList<TurnLane> laneCopies = new LinkedList<>();

							// nur Abbiegespuren mit passender Prognose der Ebene 0 anzeigen
							for (TurnLane t : (LinkedList<TurnLane>) predictionStore.getForecasts().getSecond()) {
								// A lane is drawn only if a level-0 prognosis with the same SG id
								// is drawn; lanes without an id are skipped silently.
								String laneSgUid = t.getSgUid();

								if (laneSgUid == null)
									continue;

								boolean cont = false;

								for (Prognosis p : prognosisCopies) {
									if (laneSgUid.equals(p.getSgUid()) && p.getLevel() == 0) {
										laneCopies.add(new TurnLane(t));
										cont = true;
										break;
									}
								}

								if (!cont)
									Logger.info("ViewThread", "Abbiegespur wird nicht angezeigt: " + t);
							}

							// The turn icon goes in only when the last packet set bike-stop and
							// bike mode is on.
							ol = new PrognosisOverlay(
								prognosisCopies,
								laneCopies,
								nextCopies,
								predictionStore.getMinDistance(), inCrossing ? distanceInCrossing : 0, showSignalGroups, bikeStop && isBikeMode() ? turnIcon : null,
								inCrossing, inCrossing && distanceInCrossing > 0);
						}
					}
				} catch (Throwable t) {
					// ol is assigned last, so after any exception it stays null and the frame
					// paints only the background.
					Logger.error("ViewThread", "unerwartete Ausnahme Prognoseberechnungen", t);
				}

				synchronized (canvasLock) {
					Canvas canvas = null;

					try {
						// lockCanvas returns null when the surface is not ready; the frame is then
						// skipped.
						canvas = surfaceHolder.lockCanvas();

						if (canvas != null) {
							canvas.save();
							drawFrame(canvas, ol);
							canvas.restore();

							// Bildzähler erhöhen und einmal pro Sekunde die Bildrate berechnen
							frameCount++;

							// Once per second the frame count is stored, the newest five are kept
							// and averaged with integer division, so 28, 30 and 32 give 30.
							if (startTime - timer > 1000L) {
								frameTimes.add(frameCount);

								if (frameTimes.size() > 5)
									frameTimes.removeFirst();

								int rate = 0;

								for (Iterator<Integer> j = frameTimes.iterator(); j.hasNext(); rate += j.next()) ;

								frameRate = rate / frameTimes.size();

								frameCount = 0;

								timer = startTime;
							}
						}
					} catch (Throwable t) {
						Logger.error("ViewThread", "unerwartete Ausnahme Zeichnen", t);
					} finally {
						// Posted in finally so a failed draw still releases the canvas.
						if (canvas != null)
							surfaceHolder.unlockCanvasAndPost(canvas);
					}
				}
			}

			long frameTime = SystemClock.elapsedRealtime() - startTime;
			boolean running;

			synchronized (frameLock) {
				running = this.running;
			}

			if (running) {
				try {
					float refreshRate = AppConstants.refreshRate;
					// With a refresh rate, the target is half of it, or a quarter above 70 Hz: 60
					// Hz and 120 Hz both give 30 fps and 33 ms, so a 10 ms frame sleeps 23 ms;
					// otherwise the threshold value in ms is the budget.
					long sleepTime = (refreshRate > 0 ? (int) (1000f / (refreshRate / (refreshRate > 70 ? 4f : 2f))) : AppConstants.threshold.get()) - frameTime;

					if (sleepTime > 0)
						Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
					Logger.info("ViewThread", "Unterbrochen!");
				}
			}

			// Stopped threads park here until wakeUp; an interrupt or early wake just runs another
			// pass, which rechecks the flag.
			synchronized (frameLock) {
				if (!this.running) {
					try {
						Logger.info("ViewThread", "Schlafen");
						frameLock.wait();
					} catch (InterruptedException e) {
						Logger.info("ViewThread", "Aufgewacht");
					}
				}
			}
		}
	}

	public float getSpeed() {
		return speed;
	}

	/**
	 * Bearbeitet die Berührungsereignisse.
	 *
	 * @param evt Berührungsereignis
	 */
	public void handleTouch(MotionEvent evt) {
		// The action comes from the whole event, so a down event tests every pointer's position
		// against each area.
		int points = evt.getPointerCount();

		for (int i = 0; i < points; i++) {
			int x = (int) evt.getX(i), y = (int) evt.getY(i);
			int action = evt.getAction() & MotionEvent.ACTION_MASK;

			if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
				// Stores the inverted bike mode in the preferences, then applies it.
				if (bikeToggleBounds != null && bikeToggleBounds.contains(x, y)) {
					Logger.info("ViewThread", "Benutzereingabe: umschalten Auto/Fahrrad Modus");

					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
					editor.putBoolean(SettingsFragment.viewBicycleMode, !bikeMode);
					editor.apply();

					setBikeMode(!bikeMode);
				}

				// Only in simulation; the stored flag true means stopped, so toggling to true sets
				// 0 m/s.
				if (simToggleBounds != null && simToggleBounds.contains(x, y) && isSimulationMode()) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					boolean val = !prefs.getBoolean(SettingsFragment.simulationSpeed, false);
					float speed = val ? 0 : 11.11f;

					Logger.info("ViewThread", "Benutzereingabe: umschalten Simulationsgeschwindigkeit auf " + speed);
					setSimulatedSpeed(speed);

					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean(SettingsFragment.simulationSpeed, val);
					editor.apply();
				}

				// A tap in the top strip, five steps high or six in the stacked layout, asks
				// MainActivity to close an open statistics or achievements dialog.
				if (y < Math.round(((scene.getTextColor() == 2) ? 6f : 5f) * scene.getPaddingLeft())) {
					Logger.info("ViewThread", "Benutzereingabe: Statistik/Erfolge-Dialog schliessen");

					// Schließen per Message an die MainActivity anstoßen
					if ((AppConstants.driveDataShown.get() || AppConstants.achievementDetailShown.get())
						&& MainActivity.closeDialogHandler != null) {
						Bundle bdl = new Bundle();
						bdl.putString("closedialog", "Jawoll");

						Message m = new Message();
						m.setData(bdl);

						MainActivity.closeDialogHandler.sendMessage(m);
					}
				}
			}
		}
	}

	public void onPause() {
	}

	/**
	 * setzt Zeichenmerkmale für Fahrräder ein/aus
	 *
	 * @param enabled Fahrradmodus
	 */
	public void setBikeMode(boolean enabled) {
		// Acts only on a real change; the renderer must be set.
		if (bikeMode != enabled) {
			Logger.info("ViewThread", "Fahrradmodus setzen auf " + enabled);

			bikeMode = enabled;
			scene.setSelected(enabled);
			renderer.setVisible(enabled);

			// Bike mode keeps prognoses until 10 m past the stop line, car mode until 20 m.
			minDistance = enabled ? -10 : -20;
		}
	}
}
