package cz.jalmenex.meddi;

/** Last progress message and last error of the background job (globally, per tenant or per practice).
 */
class InternalStatus {

    private TimestampedLine progressMessage;
    private Exception lastException;

    public TimestampedLine getProgressMessage() {
        return progressMessage;
    }

    public void setProgressMessage(TimestampedLine progressMessage) {
        this.progressMessage = progressMessage;
    }

    public Exception getLastException() {
        return lastException;
    }

    public void setLastException(Exception lastException) {
        this.lastException = lastException;
    }

    public void assign(InternalStatus other) {
        this.progressMessage = other.progressMessage;
        this.lastException = other.lastException;
    }
}
