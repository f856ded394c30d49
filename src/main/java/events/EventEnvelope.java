/*
 * Serialized with the keys system and user; Gson leaves either one out if it is unset.
 */
package events;

/**
 * System and user parts of an analytics event.
 */
public class EventEnvelope {
    private SystemInfoWrapper system;
    private UserEnvelope user;

    public void setSystem(SystemInfoWrapper system) {
        this.system = system;
    }

    public void setUser(UserEnvelope user) {
        this.user = user;
    }
}
