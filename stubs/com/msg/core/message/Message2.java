/*
 * Stand-in for the messaging library's message base (not served by any registry). It shares the
 * stream library's wire format.
 */
package com.msg.core.message;

import com.netlib.stream.msg.Message;

public abstract class Message2 extends Message {

    /**
     * Returns the message, or null for anything that is not a Message2.
     */
    public static Message2 fromBytes(byte[] data, int offset, int length) {
        Message msg = Message.fromBytes(data, offset, length);
        return msg instanceof Message2 ? (Message2) msg : null;
    }
}
