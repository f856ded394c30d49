/*
 * Serialized with the keys header and event; either is left out while null.
 */
package s7;

/**
 * Header and event of a usage-time event.
 */
public class EventBody {
    private EventHeader header;
    private Event event;

    public void setHeader(EventHeader header) {
        this.header = header;
    }

    public void setEvent(Event event) {
        this.event = event;
    }
}
