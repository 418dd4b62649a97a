package com.solmetia.listener;

/**
 * Receives a server answer on the main thread: the result type (ORDERID, RAZOR, SUCCESS, ...) and
 * its message.
 */
public interface ResponseListener {
    void onResponse(String result, String message);
}
