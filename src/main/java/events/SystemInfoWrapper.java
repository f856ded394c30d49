/*
 * Serialized under the keys deviceInfo and extras; an ExtraAttributes with no fields serializes as
 * an empty JSON object.
 */
package events;

/**
 * Device details and extra attributes of an analytics event.
 */
public class SystemInfoWrapper {
    private DeviceInfo deviceInfo;
    private ExtraAttributes extras;

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setExtras(ExtraAttributes extras) {
        this.extras = extras;
    }
}
