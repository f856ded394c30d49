package com.sylatia.commonlib;

/**
 * Answer of one NetworkBroker request, called on the main thread.
 */
public interface BrokerCallback {
    /** 2xx: obj is the response body as a String. */
    void success(Object obj);

    /** Any status other than 2xx, 401, 403 and 5xx. */
    void failure(int code, String url);

    /** 401 or 403. */
    void authFailure();

    /** 5xx. */
    void serverFailure();

    /** No answer from the server. */
    void networkFailure();
}
