/*
 * Stand-in for the stream library's status listener (not served by any registry): what a
 * StreamClient reports about its connection.
 */
package com.netlib.stream;

public interface StreamListener {

    /** Connecting to address timed out. */
    void onTimeout(String address);

    /** Connecting to address failed; errorCode is one of StreamClient's ERROR_ codes. */
    void onError(String address, int errorCode);

    /** An open connection was closed by the other side or broke. */
    void onConnectionLost();

    /** The connection to address is open. */
    void onStatus(String address);
}
