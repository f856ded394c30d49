/*
 * Wraps UsageData under the key data inside event.
 */
package s7;

/**
 * Holds the usage data of a usage-time event.
 */
public class Event {
    private UsageData data;

    public void setData(UsageData data) {
        this.data = data;
    }
}
