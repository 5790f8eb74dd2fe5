/*
 * Stand-in for the messaging library's handler type (not served by any registry).
 */
package com.msg.core.handler;

import com.msg.core.MessageSession;
import com.msg.core.message.Message2;

public interface MessageHandler {

    /** Returns true when this handler took the message. */
    boolean handleMessage(MessageSession session, String who, Message2 msg);
}
