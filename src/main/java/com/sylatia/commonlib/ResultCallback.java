/*
 * Like BrokerCallback, but every kind of failure arrives as one message.
 */
package com.sylatia.commonlib;

/**
 * Result of a broker call that parses or handles the server's answer.
 */
public interface ResultCallback {
    void success(Object obj);

    void failure(String msg);
}
