/*
 * Holds one HTTP exchange in final fields: the status code, the body text, and the IOException the
 * call raised, if any. JsonApiCallResultWrapper rethrows a non-null ioException before reading
 * anything else, so the other two fields matter only when it is null.
 */
package cg.cz.integration.server.meddi;

import java.io.IOException;

public class ResponseWithStatus {
    private final int statusCode;
    private final String payload;
    private final IOException ioException;

    public ResponseWithStatus(int statusCode, String payload, IOException ioException) {
        this.statusCode = statusCode;
        this.payload = payload;
        this.ioException = ioException;
    }

    @Override
    public String toString() {
        return "ResponseWithStatus{" +
                "statusCode=" + statusCode +
                ", payload='" + payload + '\'' +
                ", ioException=" + ioException +
                '}';
    }

    public IOException getIoException() {
        return ioException;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getPayload() {
        return payload;
    }
}
