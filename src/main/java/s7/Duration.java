/*
 * Serialized as an object with the single key millis, holding a long.
 */
package s7;

/**
 * Length of a usage-time event.
 */
public class Duration {
    private long millis;

    public void setMillis(long millis) {
        this.millis = millis;
    }
}
