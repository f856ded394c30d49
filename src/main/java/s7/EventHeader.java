/*
 * Serialized with the keys device and appInfo; AppInfo has no fields, so it serializes as an empty
 * object.
 */
package s7;

/**
 * Device and app a usage-time event comes from.
 */
public class EventHeader {
    private DeviceInfo device;
    private AppInfo appInfo;

    public void setDevice(DeviceInfo device) {
        this.device = device;
    }

    public void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
    }
}
