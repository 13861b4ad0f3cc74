package exceptions;

import app.model.PrognosisStatus;

/**
 * The server could not be reached or answered with an unexpected HTTP status. Unchecked, because HttpTransport declares no exceptions.
 */
public class ConnectionException extends RuntimeException {

    private final PrognosisStatus status;

    public ConnectionException(PrognosisStatus status) {
        super(String.valueOf(status));
        this.status = status;
    }

    public PrognosisStatus getStatus() {
        return status;
    }
}
