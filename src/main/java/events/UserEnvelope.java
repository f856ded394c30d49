/*
 * Adds one nesting level: the key userInfo under the envelope's user.
 */
package events;

/**
 * Holds the user part of an analytics event.
 */
public class UserEnvelope {
    private UserInfo userInfo;

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
