package s7;

/**
 * Who used the app, for how long, and which event it is.
 */
public class UsageData {
    private String userId;
    private String androidId;
    private String familyId;
    private String sdkKey;
    private String eventName;
    private boolean inTrial;
    private String triggeringGame;
    private boolean hasSubscription;
    private String eventType;
    private String version;
    private String timestamp;
    private Duration duration;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public void setFamilyId(String familyId) {
        this.familyId = familyId;
    }

    public void setSdkKey(String sdkKey) {
        this.sdkKey = sdkKey;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setInTrial(boolean inTrial) {
        this.inTrial = inTrial;
    }

    public void setTriggeringGame(String triggeringGame) {
        this.triggeringGame = triggeringGame;
    }

    public void setHasSubscription(boolean hasSubscription) {
        this.hasSubscription = hasSubscription;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setDuration(Duration duration) {
        this.duration = duration;
    }
}
