package cz.jalmenex.meddi;

/** Progress message with the order number in which it was set.
 */
class TimestampedLine {

    private final long timestamp;
    private final String line;

    public TimestampedLine(long timestamp, String line) {
        this.timestamp = timestamp;
        this.line = line;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getLine() {
        return line;
    }
}
