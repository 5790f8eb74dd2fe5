/*
 * Stand-in for the stream library's data callback (not served by any registry): receives each
 * message of the stream as the bytes of its frame.
 */
package com.netlib.stream;

public interface DataCallback {

    void onData(String addr, byte[] data, int offset, int length);
}
