/*
 * setTimezone writes the inherited timeZone field, so the JSON key stays timeZone.
 */
package s7;

/**
 * The device and app a usage-time event comes from: the analytics event's device details.
 */
public class DeviceInfo extends events.DeviceInfo {
    public void setTimezone(String timezone) {
        setTimeZone(timezone);
    }
}
