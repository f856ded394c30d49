/*
 * Wraps an s7.EventRequest as the body, so the usage JSON goes through the same signed POST.
 */
package s7;

/**
 * A queued usage-time request; the queue hands it to CommonServiceBroker like any other event.
 */
public class ApiRequest extends events.EventRequest {
    public ApiRequest(EventRequest body, String path, int method) {
        super(body, path, method);
    }
}
