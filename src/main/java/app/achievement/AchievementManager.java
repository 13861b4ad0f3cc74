package app.achievement;

import de.quataro.android.ssp.HashGenerator;
import de.quataro.android.ssp.database.DriveDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.achievement2.Achievement;
import app.achievement2.AchievementMode;
import app.achievement2.AchievementType;
import app.achievement2.AchievementVersion;
import app.achievement2.Goal;

import log.Logger;

import trip.TripRecorder;

/**
 * Verwaltet die Errungenschaften bzw. die mögliche Fortschritt der Erfolge, Zugriff auf
 * die bereits erreichten Erfolge auf niedriger Ebene und Grundfunktionen
 */
public class AchievementManager implements AchievementTracker {

    private static final String LOG_TAG = "AchievementManager";
    // Verwendung des Singleton-Pattern
    private static volatile AchievementTracker instance = null;
    /**
     * Two worker threads. The constructor hands every database step to this pool and blocks on
     * lock until that step's worker calls notify. The step is queued while lock is held, so it
     * cannot notify before the wait.
     */
    final static ExecutorService executor = Executors.newFixedThreadPool(2);
    // Sperrobjekt für Multi-Threading bei Datenbankzugriffen
    private Object lock = new Object();
    // alle Errungenschaften aus der Datenbank, sortiert
    private List<Achievement> sortedAchievements;
    private DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    // Graph der Ziele, Kanten führen vom Vorgänger zum Nachfolger
    private AchievementGraph graph = new AchievementGraph();
    // Liste der gefundenen Erfolge, mit den letzten zuerst
    private final LinkedList<AchievementTarget> completedTargets = new LinkedList<>();
    // gibt an, ob die Erfolge für den Automodus (false, default) oder den Fahrradmodus (true) berechnet werden sollen
    private boolean bikeMode = false;
    // ausstehende Aufgaben
    private List<AchievementTarget> activeTargets;
    // alle Aufgaben, also ausstehende (aber erreichbare) und erreichte
    private List allTargets;
    // gibt an, ob die Aufzeichnung läuft
    private boolean running = false;
    // leere Liste, solange die Aufzeichnung gestoppt ist
    private static List EMPTY_LIST = Collections.emptyList();

    // Singleton-Pattern, Verhinderung von externer Erzeugung von Objekten dieser Instanz
    protected AchievementManager(InputStream is) {

        // With no stream, the CSV sync is skipped and the achievements already in the database are
        // used unchanged.
        if (is != null) {
            BufferedReader resource = null;
            try {
                resource = new BufferedReader(new InputStreamReader(is));
                // Kopfzeile einlesen
                String line = resource.readLine();
                // Kennung, Vorgänger, Modus, Ziel, Kategorie, Text

                // Durchlauf zum Berechnen des Hash-Werts

                // gesamten Dateiinhalt in eine Zeichenfolge
                String file = "";
                // und gleich in eine Liste von Zeichenketten, die für die spätere Umwandlung benutzt werden
                List<String> data = new LinkedList<String>();
                // Inhalt in die vorbereiteten Strukturen einlesen
                while((line = resource.readLine()) != null) {
                    // Lines are joined without separators, so the hash covers the content but not
                    // the line breaks. The header line is excluded because it was read before the
                    // loop.
                    file += line;
                    data.add(line);
                }
                // When this hash equals the stored one, nothing is parsed or written and the
                // database rows are used as they are.
                String hash = new HashGenerator().hash(file);
                // vorhandenen Hash abrufen
                // bei Datenbankzugriffen unbedingt die Datenbank in einem anderen Thread aufrufen
                final String storedHash[] = {""};
                // A one-element array lets the lambda hand its result back to this thread. The
                // worker calls notify in a finally block, so this wait also ends when the database
                // call throws.
                // auf die Beendigung des Threads warten
                synchronized (lock) {
                    executor.execute(() -> fetchStoredHash(storedHash));
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        // ignorieren
                    }
                }
                Logger.d(LOG_TAG, "CSV-Datei Hash="+hash+" Hash in Datenbank="+storedHash[0]);
                if(!hash.equals(storedHash[0])) {

                    List<Achievement> tmpDrives = new LinkedList<>();
                    // Line number stored with each row and later used as the sort key. Example:
                    // the first line is valid, the second has five columns and the third is valid;
                    // they get the numbers 0, skipped and 1.
                    int zaehler = 0;
                    for (String cols : data) {
                        // die einzelnen Zeichenfolgen befinden sich getrennt durch Tabulatoren in der Zeichenfolge
                        Logger.d(LOG_TAG, "Element="+cols);
                        // String.split drops trailing empty strings, so a line whose last column
                        // is empty yields fewer than six parts and is skipped.
                        String[] objects = cols.split("\t");
                        if (objects.length != 6) {
                            Logger.d(LOG_TAG, "Keine 6 Elemente sondern "+objects.length+" Element, Zeile "+zaehler+" wird ignoriert");
                            continue;
                        }
                        try {
                            int id = Integer.parseInt(objects[0]);
                            int predecessor = Integer.parseInt(objects[1]);
                            // Only the mode is trimmed and upper-cased before lookup. The type
                            // column is passed as it stands.
                            AchievementMode mode = AchievementMode.fromKey(objects[2].trim().toUpperCase());
                            int target = Integer.valueOf(objects[3]);
                            AchievementType type = AchievementType.fromKey(objects[4]);
                            String text = objects[5];
                            tmpDrives.add(new Achievement(id, predecessor, zaehler, mode, target, type, text));
                        } catch (NumberFormatException e) {
                            Logger.d(LOG_TAG, "Zahlformatausnahme gefangen, Zeile "+zaehler+" wird ignoriert "+e);
                        } catch (Exception e) {
                            Logger.d(LOG_TAG, "Ausnahme gefangen, Zeile "+zaehler+" wird ignoriert "+e);
                        }
                        // Incremented after the try block, so a line that fails conversion still
                        // uses up a number. A line with the wrong column count does not, because
                        // it skipped the increment via continue.
                        zaehler ++;
                    }
                    // gesammelt eintragen und den Hashwert aktualisieren
                    // auf die Beendigung des Threads warten
                    synchronized (lock) {
                        executor.execute(() -> syncAchievements(tmpDrives, hash));
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            // ignorieren
                        }
                    }
                }
            } catch (IOException e) {
                // Datei nicht korrekt
            } finally {
                if (resource != null) {
                    try {
                        resource.close();
                    } catch (IOException e) {
                        // ignorieren
                    }
                }
            }
        } else {
            Logger.d(LOG_TAG, "Datei achievements.csv nicht in Resourcen gefunden");
        }

        // Errungenschaften aus der Datenbank einlesen
        List[] driveList = new List[1];
        // Same hand-off as above: the worker stores the list in the array and notifies lock.
        // auf die Beendigung des Threads warten
        synchronized (lock) {
            executor.execute(() -> loadStoredAchievements(driveList));
            try {
                lock.wait();
            } catch (InterruptedException e) {
                // ignorieren
            }
        }
        // Achievements come from the database, not from the CSV. Rows that exist in the database
        // but not in the CSV are still included.
        sortedAchievements = driveList[0];

        // Errungenschaften sortieren
        Collections.sort(sortedAchievements);

        Logger.i(LOG_TAG, "Errungenschaften");
        for (Achievement d : sortedAchievements) {
            Logger.i(LOG_TAG, d.toString());
        }
        // Achievements whose predecessor id does not exist become roots. loadProgress below
        // iterates sortedAchievements, so it must run after the sort and this reset.
        Logger.i(LOG_TAG, "Errungenschaften eingelesen");
        // Vorgänger, die nicht existieren, zurücksetzen
        resetMissingPrerequisites(sortedAchievements);

        // Ziele zunächst als Liste, noch nicht als Graph
        List<AchievementTarget> targets = new LinkedList<>();
        // auf die Beendigung des Threads warten
        synchronized (lock) {
            executor.execute(() -> loadProgress(targets));
            try {
                lock.wait();
            } catch (InterruptedException e) {
                // ignorieren
            }
        }

        // auf bereits erfolgreich gefahrene Erfolge prüfen
        Iterator<AchievementTarget> it = targets.iterator();
        // A target counts as completed when its Goal has a timestamp greater than 0. Completed
        // targets leave the list here, so they never become graph nodes.
        LinkedList<Integer> tmpCompletedTargetsIds = new LinkedList<>();
        while(it.hasNext()) {
            AchievementTarget t = it.next();
            if (t.getProgress() != null && t.getProgress().getTimestamp() > 0) {
                Logger.i(LOG_TAG, "Ziel ist erreicht: "+t.getAchievement().getId());
                completedTargets.add(t);
                tmpCompletedTargetsIds.add(t.getId());
                it.remove();
            }
        }
        // Vorgänger, die bereits erreicht wurden, bei den verbliebenen Zielen zurücksetzen
        for (int l : tmpCompletedTargetsIds) {
            for(AchievementTarget d : targets) {
                // Only direct successors of a completed target are released, by setting their
                // predecessor to 0. That turns them into roots below.
                if (l == d.getAchievement().getPredecessor()) {
                    d.getAchievement().setPredecessor(0);
                }
            }
        }
        // erfüllte (erreichte) Ziele sortieren
        Collections.sort(completedTargets, (AchievementTarget o1, AchievementTarget o2) -> compareByTimestamp(o1, o2));

        // erstelle den oberen Ast des Graphen: Das sind die Knoten, die keinen Vorgänger mehr haben
        it = targets.iterator();
        while(it.hasNext()) {
            AchievementTarget dt = it.next();
            // Predecessor 0 or less marks a root node.
            if (dt.getAchievement().getPredecessor() <= 0) {
                GraphNode node = new GraphNode(dt);
                graph.addNode(node);
                it.remove();
            }
        }
        Logger.d(LOG_TAG, "Knoten ohne Kanten: " + graph);

        // With no roots, the remaining targets are never attached to the graph.
        if (graph.size() > 0) {
            // Each pass attaches every target whose predecessor is already a node. The loop ends
            // when every remaining target has been attached, or when a pass attaches none: targets
            // whose predecessors form a cycle are then left out of the graph.
            int left;
            do {
                left = targets.size();
                // Knoten auswählen
                // neue, untere Knoten sind in den nächsten Aufrufen dieser Schleife ebenfalls enthalten
                List<GraphNode> nodeList = graph.getNodes();

                // Iterates a copy because nodes are added during the pass. Nodes added now are
                // matched against targets in the next pass.
                for (final GraphNode node : new LinkedList<GraphNode>(nodeList)) {
                    Logger.i(LOG_TAG, "Bearbeite Knoten "+node);
                    int nodePredecessor = ((AchievementTarget) node.getTarget()).getId();
                    // zugeordnete Ziele werden aus der Liste entfernt
                    Iterator<AchievementTarget> each = targets.iterator();
                    while (each.hasNext()) {
                        AchievementTarget dt = each.next();
                        if (dt.getAchievement().getPredecessor() == nodePredecessor) {
                            // einen neuen Knoten erzeugen
                            Logger.i(LOG_TAG, "Knoten mit Vorgänger "+nodePredecessor+" gefunden="+dt);
                            GraphNode n = new GraphNode(dt);
                            // Verweis auf den Vorgängerknoten
                            n.setParent(node);
                            // Kante vom älteren auf den neuen Knoten erstellen
                            node.addChild(n);
                            graph.addNode(n);
                            // aus der Liste der verbleibenden Knoten entfernen
                            each.remove();
                        }
                    }
                }
            }
            while (!targets.isEmpty() && targets.size() < left);
            Logger.d(LOG_TAG, "Graph=" + graph);
        } else {
            Logger.d(LOG_TAG, "Warnung: es existieren keine Errungenschaften ohne Vorgänger!");
        }
    }

    /**
     * Builds the first Goal for a target when its first event arrives. SPEED_LIMIT and
     * KM_DAY_TOTAL store today's date in extraText as yyyy-MM-dd, because addEvent parses or
     * compares it in that format. KM_STRAIGHT remembers the current stop count.
     */
    private Goal createProgress(int id, AchievementType category) {
        Goal p = new Goal(id);
        // je nach Typ sind unterschiedliche Ereignisse oder Werte relevant
        switch(category) {
            case SPEED_LIMIT: {
                    // aktuelles Datum des letzten Überschreitens der Geschwindigkeit ist wichtig, um die Anzahl der Tage ohne Überschreitung zu berechnen
                    String date = LocalDate.now().format(dateFormat);
                    p.setExtraText(date);
                }
                break;
            case KM_DAY_TOTAL:
                // aktuelles Datum, um festzustellen, ob man sich noch am selben Tag befindet
                String date = LocalDate.now().format(dateFormat);
                p.setExtraText(date);
                break;
            case KM_STRAIGHT: {
                    Integer stopCount = TripRecorder.getInstance().getActiveTripNumber();
                    if (stopCount != null)
                        // aktuellen Zählerstand für KM_STRAIGHT merken
                        p.setExtraLong(stopCount);
                }
                break;
            case KM_TOTAL:
                // Wegstrecke erfordert Angabe eines Startwerts. Sie steht bereits bei Erstellen des Objekts zur Verfügung
                p.setValue((int) TripRecorder.getInstance().getTotalKm());
                break;
        }
        return p;
    }

    /**
     * Liefert den Zugriff der Basisfunktion der Errungenschaften (AchievementTracker) zurück.
     * Wartet, bis die Instanz erzeugt wurde.
     * @return Schnittstelle für den Zugriff auf gleichbleibende Funktionen
     */
    public static AchievementTracker getInstance() {
        // Polls once per second until createInstance has finished, and blocks for as long as it
        // never runs. An interrupt is rethrown as a RuntimeException.
        while (instance == null) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return instance;
    }


    /**
     * The whole constructor, including its blocking database steps, runs under the class lock.
     * Later calls ignore their stream and return the existing instance.
     */
    public static synchronized AchievementTracker createInstance(InputStream is) {
        if (instance == null)
            instance = new AchievementManager(is);
        return instance;
    }

    /**
     * Polls once per second until at least one AchievementVersion row exists, then takes the hash
     * from the first row. The lock is held for the whole run.
     */
    private void fetchStoredHash(String[] storedHash) {
        synchronized (lock) {
            try {
                int count = 0;
                List<AchievementVersion> achievementVersions;
                do {
                    achievementVersions = DriveDatabase.getInstance().getLogEntryDao().getAll();
                    Logger.d(LOG_TAG, "Warte auf Hash-Datensatz..., Iteration=" + (++count));
                    if (achievementVersions.size() == 0)
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            // ignorieren
                        }
                } while (achievementVersions.size() == 0);
                // Datensatz gefunden
                storedHash[0] = achievementVersions.get(0).getHash();
            } finally {
                lock.notify();
            }
        }
    }

    /**
     * Inserts unknown ids and updates changed rows. Rows whose id is missing from the CSV are left
     * in place. The hash is written only after all rows, so an exception here leaves the old hash
     * and the CSV is compared again on the next start.
     */
    private void syncAchievements(List<Achievement> tmpDrives, String hash) {
        synchronized (lock) {
            try {
                for (Achievement d : tmpDrives) {
                    Achievement d1 = DriveDatabase.getInstance().getAchievementDao().getById(d.getId());
                    if (d1 == null) {
                        Logger.d(LOG_TAG, "Hinzu: " + d);
                        DriveDatabase.getInstance().getAchievementDao().insert(d);
                    } else
                    if (d.equals(d1)) {
                        Logger.d(LOG_TAG, "Identisch: " + d);
                    } else {
                        Logger.d(LOG_TAG, "aktualisiert: vorher=" + d1);
                        Logger.d(LOG_TAG, "aktualisiert:    neu=" + d);
                        DriveDatabase.getInstance().getAchievementDao().update(d);
                    }
                }
                // fetchStoredHash returned only after such a row existed, so the constructor
                // reaches this with at least one row.
                AchievementVersion achievementVersion = (AchievementVersion) DriveDatabase.getInstance().getLogEntryDao().getAll().get(0);
                achievementVersion.setHash(hash);
                DriveDatabase.getInstance().getLogEntryDao().update(achievementVersion);
                Logger.d(LOG_TAG, "Hashwert in AchievementVersion aktualisiert zu Hash="+hash);
            } finally {
                lock.notify();
            }
        }
    }

    private void loadStoredAchievements(List[] driveList) {
        synchronized (lock) {
            try {
                driveList[0] = DriveDatabase.getInstance().getAchievementDao().getAll();
            } finally {
                lock.notify();
            }
        }
    }

    /**
     * Reads sortedAchievements, so it must run after the constructor has assigned and sorted it. A
     * null goal means no progress yet; the Goal is created on that target's first event.
     */
    private void loadProgress(List<AchievementTarget> targets) {
        synchronized (lock) {
            try {
                for (Achievement d : sortedAchievements) {
                    Goal goal = DriveDatabase.getInstance().getTargetDao().findById(d.getId());
                    Logger.i(LOG_TAG, "Ziel für Kn="+d.getId()+" ist " + (goal == null ? "null" : goal));
                    targets.add(new AchievementTarget(d, goal));
                }
            } finally {
                lock.notify();
            }
        }
    }

    /**
     * Descending by timestamp, so the most recent completion comes first. Both targets must have a
     * Goal, which holds for every target in completedTargets.
     */
    private static int compareByTimestamp(AchievementTarget o1, AchievementTarget o2) {
        return Long.compare(o2.getProgress().getTimestamp(), o1.getProgress().getTimestamp());
    }

    /**
     * Insert or update, keyed by achievement id. Runs on the executor without holding lock.
     */
    private static void saveProgress(AchievementTarget target, Goal speed) {
        // vorher nachsehen, ob schon vorhanden
        Goal speed1 = DriveDatabase.getInstance().getTargetDao().findById(target.getAchievement().getId());
        if (speed1 != null) {
            DriveDatabase.getInstance().getTargetDao().update(speed);
        } else {
            DriveDatabase.getInstance().getTargetDao().insert(speed);
        }
    }

    /**
     * Speichert alle Ziele, also das gesamte Progress, in die Datenbank
     */
    private void saveAllTargets() {
        for (GraphNode node : (List<GraphNode>) graph.getNodes()) {
            Goal goal = ((AchievementTarget) node.getTarget()).getProgress();
            if (goal != null) {
                Logger.d(LOG_TAG, "Speichere "+goal);
                Goal goal1 = DriveDatabase.getInstance().getTargetDao().findById(goal.getAchievementId());
                if (goal1 != null) {
                    DriveDatabase.getInstance().getTargetDao().update(goal);
                } else {
                    DriveDatabase.getInstance().getTargetDao().insert(goal);
                }
            }
        }
        Logger.d(LOG_TAG, "Speichere Ziele in die Datenbank...fertig");
    }

    /**
     * Liefert die erreichten Erfolge zurück, wenn die Aufzeichnung läuft. Wenn die Aufzeichnung
     * pausiert ist, wird eine leere Liste zurückgeliefert.
     * @return Liste der erreichten Erfolge
     */
    @Override
    public List getAchievements() {
        // Returns the live list, not a copy.
        return running ? completedTargets : EMPTY_LIST;
    }

    /**
     * Setzt, ob Erfolge für den Fahrrad- oder Automodus berechnet werden sollen.
     * @param bicycle true für Fahrradmodus, false für Automodus
     */
    @Override
    public void setBikeMode(boolean bicycle) {
        // While running, both lists are rebuilt for the new mode. While stopped, start() builds
        // them.
        if (bikeMode != bicycle) {
            Logger.d(LOG_TAG, ""+(bicycle ? "Fahrrad" : "Auto")+" Modus gesetzt");
            bikeMode = bicycle;
            if (running) {
                activeTargets = graph.getActiveTargets(bikeMode);
                allTargets = graph.getAllTargets(bikeMode);
            }
        }
    }

    /**
     * Liefert alle Ziele für den aktuellen Modus zurück, wenn die Aufzeichnung läuft. Wenn die Aufzeichnung
     * pausiert ist, wird eine leere Liste zurückgeliefert.
     * @return alle Ziele
     */
    @Override
    public List getAllTargets() {
        if (!running)
            return EMPTY_LIST;
        if (allTargets == null) {
            allTargets = graph.getAllTargets(bikeMode);
        }
        return allTargets;
    }

    /**
     * Meldet ein Ereignis mit Gleitkommawert an die erreichbaren Ziele der Kategorie.
     * Derzeit wird nur die Kategorie BURN_CALORIES ausgewertet: die Werte werden aufsummiert und
     * der gerundete Zuwachs wird über addEvent() gemeldet.
     *
     * @param category               Kategorie des Ereignisses
     * @param value               Wert des Ereignisses
     */
    @Override
    public void addFloatEvent(AchievementType category, float value) {
        if (!running) {
            Logger.d(LOG_TAG, "Ereignis aufgetreten, aber Aufzeichnung gestoppt: Kategorie="+category+" Wert="+value);
            return;
        }
        Logger.d(LOG_TAG, "Ereignis aufgetreten: Kategorie="+category+" Wert="+value);
        if (activeTargets == null) {
            // immer noch null, aber kein Problem
            return;
        }
        for(AchievementTarget t : activeTargets) {
            if (t.getAchievement().getType() == category) {
                if (t.getProgress() == null) {
                    // Fortschritt noch nicht angelegt
                    Goal newProgress = createProgress(t.getAchievement().getId(), t.getAchievement().getType());
                    t.setProgress(newProgress);
                }
                Goal speed = t.getProgress();
                // Im Moment nur bei der Ermittlung des Verbrauchs an Kalorien
                if (category == AchievementType.BURN_CALORIES) {
                    // The running total, including fractions, is kept as text in extraText; null
                    // or empty counts as 0. Example: events of 0.4, 0.4 and 0.4 give totals 0.4,
                    // 0.8 and 1.2, which round to 0, 1 and 1. Only the second event reports 1 to
                    // addEvent.
                    float currentFloat = speed.getExtraText() != null && speed.getExtraText().length() > 0 ? Float.parseFloat(speed.getExtraText()) : 0f;
                    // nachhalten der verbrauchten Kalorien
                    float newFloat = currentFloat + value;
                    speed.setExtraText("" + newFloat);
                    // ermittle den ganzzahligen Anteil
                    int cal = Math.round(newFloat);
                    // ist der ganzzahlige Anteil größer als der bereits erreichte Wert...
                    if ((cal - speed.getValue()) > 0) {
                        // ....wird die Differenz als Ereignis gemeldet
                        addEvent(category, cal - speed.getValue());
                    }
                }
            }
        }
    }

    /**
     * Meldet ein Ereignis an die erreichbaren Ziele der Kategorie.
     * @param category Kategorie des Ereignisses
     * @param value Wert des Ereignisses
     */
    @Override
    public void addEvent(AchievementType category, int value) {
        if (!running) {
            Logger.d(LOG_TAG, "Ereignis aufgetreten, aber Aufzeichnung gestoppt: Kategorie="+category+" Wert="+value);
            return;
        }
        Logger.d(LOG_TAG, "Ereignis aufgetreten: Kategorie="+category+" Wert="+value);
        if (activeTargets == null) {
            // immer noch null, aber kein Problem
            return;
        }
        // The lists are rebuilt once after the loop. The for-each keeps iterating the list it
        // started with.
        boolean currentTargetAchieved = false;
        for(AchievementTarget t : activeTargets) {
            if (t.getAchievement().getType() == category) {
                if (t.getProgress() == null) {
                    // Fortschritt noch nicht angelegt
                    Goal newProgress = createProgress(t.getAchievement().getId(), t.getAchievement().getType());
                    t.setProgress(newProgress);
                }
                Goal speed = t.getProgress();
                switch(category) {
                    // Value 1 extends the streak and value 2 resets it. Any other value leaves the
                    // Goal unchanged.
                    case TL_PASSED_GREEN: {
                        if (value == 1) {
                            // 1. Fall: Wert um den Ereigniswert erhöhen
                            speed.setValue(speed.getValue() + value);
                        }
                        if (value == 2) {
                            // 2. Fall: Serie unterbrochen, Wert wird auf 0 gesetzt
                            speed.setValue(0);
                        }
                    }
                    break;
                    // Value 1 sets the number of whole days since the last recorded violation. If
                    // that date lies three days back, value becomes 3, and 0 on the same day.
                    // extraText must hold a yyyy-MM-dd date.
                    case SPEED_LIMIT: {
                        if (value == 1) {
                            // 1. Fall: Geschwindigkeitsangaben werden eingehalten
                            // Anzahl der Tage ohne Überschreitung berechnen, Wert tatsächlich setzen (und nicht verstärken)
                            LocalDate newDate = LocalDate.parse(speed.getExtraText(), dateFormat);
                            LocalDate currentDate = LocalDate.now();
                            long days = ChronoUnit.DAYS.between(newDate, currentDate);
                            speed.setValue((int) days);
                        }
                        if (value == 2) {
                            // 2. Fall: Geschwindigkeitsangaben werden nicht eingehalten, alles zurücksetzen
                            // extraText wird verwendet, um das letzte Datum der Überschreitung aufzuzeichnen
                            String date = LocalDate.now().format(dateFormat);
                            speed.setExtraText(date);
                            speed.setValue(0);
                        }
                    }
                    break;
                    // Distance adds up only while the stop count stays the same. Example:
                    // remembered 4, current 4 and an event of 3 add 3. If the current count is 5
                    // instead, value becomes 3 and 5 is remembered.
                    case KM_STRAIGHT: {
                        Integer stopCount = TripRecorder.getInstance().getActiveTripNumber();
                        if (stopCount != null) {
                            if (speed.getExtraLong() == stopCount)
                                speed.setValue(speed.getValue() + value);
                            else {
                                // gemerkter Zählerstand weicht vom aktuellen ab => neu beginnen mit dem Ereigniswert
                                speed.setExtraLong(stopCount);
                                speed.setValue(value);
                            }
                        } else {
                            // kein Zählerstand vorhanden => den Wert zurücksetzen
                            speed.setValue(0);
                            // den gemerkten Zählerstand auf 0 setzen
                            speed.setExtraLong(0);
                        }
                    }
                    break;
                    // The day total restarts at 0 when the stored date differs from today.
                    case KM_DAY_TOTAL: {
                        String date = LocalDate.now().format(dateFormat);
                        if (!date.equals(speed.getExtraText())) {
                            // neuer Tag: Wert und aktuelles Datum wird gespeichert
                            speed.setValue(0);
                            speed.setExtraText(date);
                        }
                        // Wert des Ereignisses addieren
                        speed.setValue(speed.getValue() + value);
                    }
                    break;
                    default:
                        speed.setValue(speed.getValue() + value);
                        break;
                }
                // Progress is capped at the target. A timestamp greater than 0 is what the
                // constructor treats as completed on the next start, and it also orders
                // completedTargets.
                if (t.getAchievement().getTarget() <= speed.getValue()) {
                    // Aufgabe vollendet, alles speichern
                    Logger.d(LOG_TAG, "Ziel erfüllt!");
                    speed.setValue(t.getAchievement().getTarget());
                    speed.setTimestamp(System.currentTimeMillis());
                    // Fortschritt im Hintergrund speichern
                    executor.execute(() -> saveProgress(t, speed));
                    // die Aufgabe wird im Graph ausgeblendet
                    graph.markCompleted(t);
                    // als zuletzt erreichtes Ziel vorn einfügen
                    completedTargets.addFirst(t);
                    currentTargetAchieved = true;
                }
            }
        }
            if (currentTargetAchieved) {
                // Ausgangswert neu holen...
                activeTargets = graph.getActiveTargets(bikeMode);
                // ... und auch die Liste der alle Aufgaben neu generieren
                allTargets = graph.getAllTargets(bikeMode);
            }
    }

    /**
     * Liefert die zur Bearbeitung noch ausstehenden Erfolge. Das sind solche, die jetzt grundsätzlich erreichbar sind.
     * @return ausstehende Erfolge
     */
    @Override
    public List getActiveTargets() {
        if (!running)
            return EMPTY_LIST;
        if (activeTargets == null) {
            activeTargets = graph.getActiveTargets(bikeMode);
        }
        return activeTargets;
    }

    /**
     * Startet die Verfolgung der möglichen Erfolge.
     */
    @Override
    public void start() {
        // The lists are computed fresh on every start. running is set last, so the getters return
        // empty lists until both lists exist.
        if (!running) {
            Logger.d(LOG_TAG, "Starte Berechnung der Erfolge");
            activeTargets = graph.getActiveTargets(bikeMode);
            allTargets = graph.getAllTargets(bikeMode);
            Logger.d(LOG_TAG, "Starte Berechnung der Erfolge...fertig");
            running = true;
        }
    }

    /**
     * Beendet die Verfolgung der möglichen Erfolge.
     */
    @Override
    public void stop() {
        // Saving is queued, not awaited: stop returns before the Goals are written.
        if (running) {
            Logger.d(LOG_TAG, "Speichere Ziele in die Datenbank");
            executor.execute(() -> saveAllTargets());
        }
        running = false;
        Logger.d(LOG_TAG, "gestoppt");
    }

    /**
     * A predecessor of 0 or less means none. Example: ids 1, 2 and 3, where 2 points to 1 and 3
     * points to 9. Only 3 is reset to 0, and the method returns 1.
     */
    public int resetMissingPrerequisites(List<Achievement> list) {
        int problem = 0;
        for (Achievement d : list) {
            // Suche Vorgänger...
            int predecessor = d.getPredecessor();
            // ... und interessiere mich nur für Achievements, die einen Vorgänger haben
            if (predecessor > 0) {
                boolean found = false;
                for(Achievement a : list) {
                    if (predecessor == a.getId()) {
                        found = true;
                        break;
                    }
                }
                // wenn der Vorgänger nicht gefunden wurde, wird er auf 0 zurückgesetzt
                if (!found) {
                    problem ++;
                    Logger.d(LOG_TAG, "Kennung "+predecessor+" nicht gefunden");
                    Logger.d(LOG_TAG, "Setze Vorgänger auf 0 bei "+d);
                    d.setPredecessor(0);
                }
            }
        }
        return problem;
    }
}
