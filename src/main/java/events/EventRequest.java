/*
 * Immutable pair of body and path. sendRequest serializes the body with Gson and uses the path
 * both as the URL suffix and in the signed text.
 */
package events;

/**
 * One queued request: NetworkBroker.sendRequest POSTs its body as JSON to its path. The SDK sends
 * every event as a POST, method 1.
 */
public class EventRequest {
    private final Object body;
    private final String path;

    public EventRequest(Object body, String path, int method) {
        this.body = body;
        this.path = path;
    }

    public Object getBody() {
        return body;
    }

    public String getPath() {
        return path;
    }
}
