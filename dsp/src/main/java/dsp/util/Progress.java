/*
 * Holds a percentage and a message that one thread writes and another polls; volatile makes each
 * write visible to readers, though the two fields are written separately.
 */
package dsp.util;

/**
 * The progress of a long task, such as playing a file: a whole percentage and a message.
 */
public class Progress {

    private volatile int percent;
    private volatile String message = "";

    public void update(int percent, String message) {
        this.percent = percent;
        this.message = message;
    }

    public int getPercent() {
        return percent;
    }

    public String getMessage() {
        return message;
    }
}
