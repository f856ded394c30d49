/*
 * Top of the analytics JSON: its single key, envelope, holds everything else.
 */
package events;

/**
 * Body of an analytics event sent to /events.
 */
public class EventData {
    private EventEnvelope envelope;

    public void setEnvelope(EventEnvelope envelope) {
        this.envelope = envelope;
    }
}
