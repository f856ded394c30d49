/*
 * Gson includes superclass fields, so this JSON carries every UserInfo key plus duration.
 */
package s7;

/**
 * Who used the app and for how long: the analytics event's user details and a duration.
 */
public class UsageData extends events.UserInfo {
    private Duration duration;

    public void setDuration(Duration duration) {
        this.duration = duration;
    }
}
