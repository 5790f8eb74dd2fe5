/*
 * Stand-in for the messaging library's session (not served by any registry).
 */
package com.msg.core;

import android.content.Context;

import com.msg.core.message.Message2;

public interface MessageSession {

    /** Runs r on the main thread. */
    void post(Runnable r);

    Context getContext();

    /** The connected teacher's address, null while not connected. */
    String getAddress();

    /** Writes msg to the teacher; who names the receiver, null for the teacher itself. */
    void sendMessage(String who, Message2 msg);
}
