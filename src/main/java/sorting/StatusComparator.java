package sorting;

import app.model.PrognosisStatus;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Reihenfolge, in der die Statusleiste die Zustände zeigt: zuerst was jede Prognose verhindert
 * (Netz, Ortung, Schlüssel, Server), dann der Aufbau (Position, Verbindung), zuletzt Hinweise zur
 * einzelnen LSA.
 */
public class StatusComparator implements Comparator<PrognosisStatus> {

    private static final List<PrognosisStatus> ORDER = Arrays.asList(
            PrognosisStatus.NETWORK_DISABLED, PrognosisStatus.ERROR_LOCAL_NO_CONNECTION,
            PrognosisStatus.LOCATION_PROVIDER_DISABLED, PrognosisStatus.LOCATION_NO_UPDATE_RECEIVED,
            PrognosisStatus.INVALID_KEY, PrognosisStatus.NO_PERMISSION,
            PrognosisStatus.ERROR_URL_NOT_FOUND, PrognosisStatus.ERROR_HTTP_CODE, PrognosisStatus.ERROR_SERVER_NO_ANSWER,
            PrognosisStatus.NOT_IN_RANGE, PrognosisStatus.NO_LOCATION,
            PrognosisStatus.SERVER_CONNECTING, PrognosisStatus.PROGNOSISSERVER_CONNECTING,
            PrognosisStatus.DRIVEDIRECTION_UNKNOWN, PrognosisStatus.LSA_OR_SG_BLOCKED,
            PrognosisStatus.LSA_NOT_IN_SYSTEM, PrognosisStatus.NO_PREDICTION_TO_SHOW);

    @Override
    public int compare(PrognosisStatus a, PrognosisStatus b) {
        return Integer.compare(ORDER.indexOf(a), ORDER.indexOf(b));
    }
}
