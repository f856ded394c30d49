/*
 * Per-event identity and state, serialized under each field's name; the tests read userId,
 * familyId, eventType and triggeringGame back from these keys.
 */
package events;

/**
 * Who triggered an analytics event, and which event it is.
 */
public class UserInfo {
    private String userId;
    private String androidId;
    private String familyId;
    private String sdkKey;
    private String triggeringGame;
    /**
     * eventName is what RunExample prints and what the tests wait for.
     */
    private String eventName;
    private String eventType;
    private String version;
    private String timestamp;
    /**
     * Primitive booleans default to false and are never null, so Gson always writes inTrial and
     * hasSubscription, unlike unset string fields, which it leaves out.
     */
    private boolean inTrial;
    private boolean hasSubscription;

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

    public void setTriggeringGame(String triggeringGame) {
        this.triggeringGame = triggeringGame;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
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

    public void setInTrial(boolean inTrial) {
        this.inTrial = inTrial;
    }

    public void setHasSubscription(boolean hasSubscription) {
        this.hasSubscription = hasSubscription;
    }
}
