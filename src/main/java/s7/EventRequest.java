/*
 * Top of the usage JSON: a single key, body.
 */
package s7;

/**
 * Body of a usage-time event sent to /events.
 */
public class EventRequest {
    private EventBody body;

    public void setBody(EventBody body) {
        this.body = body;
    }
}
