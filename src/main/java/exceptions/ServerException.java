package exceptions;

import app.model.PrognosisStatus;

/**
 * The server answered with an error status (HTTP 500 and a PrognosisStatus name). Unchecked, because HttpTransport declares no exceptions.
 */
public class ServerException extends RuntimeException {

    private final PrognosisStatus status;

    public ServerException(PrognosisStatus status) {
        super(String.valueOf(status));
        this.status = status;
    }

    public PrognosisStatus getStatus() {
        return status;
    }
}
