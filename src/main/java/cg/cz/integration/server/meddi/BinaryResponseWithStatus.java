/*
 * Carries the result of a binary request as a value: a status code, the raw payload bytes and any
 * IOException raised, so a failure can be passed back instead of thrown.
 */
package cg.cz.integration.server.meddi;

import java.io.IOException;

public class BinaryResponseWithStatus {
    private final int statusCode;
    private final byte[] payload;
    private final IOException ioException;

    public BinaryResponseWithStatus(int statusCode, byte[] payload, IOException ioException) {
        this.statusCode = statusCode;
        this.payload = payload;
        this.ioException = ioException;
    }

    @Override
    public String toString() {
        // Prints only the payload length, or -1 when payload is null, so logging never dumps the
        // bytes.
        return "ResponseWithStatus{" +
                "statusCode=" + statusCode +
                ", payload='" + String.format("%d", (payload != null ? payload.length : -1)) + '\'' +
                ", ioException=" + ioException +
                '}';
    }

    public IOException getIoException() {
        return ioException;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public byte[] getPayload() {
        return payload;
    }
}
