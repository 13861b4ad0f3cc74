package exceptions;

import app.model.PrognosisStatus;

/**
 * A failure on this side, such as a missing connection or a malformed reply. Unchecked, because HttpTransport declares no exceptions.
 */
public class LocalException extends RuntimeException {

    private final PrognosisStatus status;

    public LocalException(PrognosisStatus status) {
        super(String.valueOf(status));
        this.status = status;
    }

    public PrognosisStatus getStatus() {
        return status;
    }
}
